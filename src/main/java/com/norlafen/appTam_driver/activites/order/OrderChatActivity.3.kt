package com.norlafen.appTam_driver.activites.order

import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.maps.model.LatLng
import com.google.gson.JsonObject
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.classes.BaseActivity
import com.norlafen.appTam_driver.models.OrderData
import com.norlafen.appTam_driver.utils.Constants
import com.norlafen.appTam_driver.utils.RealTimeDataBase
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Locale

class OrderChatActivity : BaseActivity(), GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener,
    LocationListener {

    lateinit var orderData: OrderData
    private var disposable: Disposable? = null
    private var rate = 0
    private fun sendRate() {
        val obj= JsonObject()
        obj.addProperty("rate",rate)
        obj.addProperty("comment",findViewById<EditText>(R.id.commentTxt).text.toString())
        hideKeyboard()
        // The comment box is cleared only on success, so a failed send keeps the typed text.
        disposable= getClient().addOrderRate(getSP()!!.getString(Constants.userToken).toString(),orderData.id,obj)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Once the server accepts, the rating is mirrored to the realtime database under
                // the current user's id.
                RealTimeDataBase.createOrderRate(getSP()!!.getInt(Constants.userID),orderData.id,orderData.store_id,getRate().toString())
                findViewById<EditText>(R.id.commentTxt).setText("")
                // Orders from a store go on to the courier rating; otherwise the rating is done
                if ((orderData.store_id ?: 0)>0)
                    setRateMandoob(true)
                else
                    findViewById<RelativeLayout>(R.id.rateLayout).visibility=View.GONE
            },{ it.printStackTrace() })
    }

    @SuppressLint("CheckResult")
    private fun sendStoreRate() {
        val obj= JsonObject()
        obj.addProperty("rate",rate)
        obj.addProperty("comment",findViewById<EditText>(R.id.commentTxt).text.toString())
        hideKeyboard()
        // store_id must be non-null here. This rating is posted under the store id rather than the
        // order id.
        disposable=getClient().addOrderRate(getSP()!!.getString(Constants.userToken).toString(),orderData.store_id!!,obj)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                RealTimeDataBase.createOrderRate(getSP()!!.getInt(Constants.userID),orderData.id,orderData.store_id,getRate().toString())
                findViewById<RelativeLayout>(R.id.rateLayout).visibility=View.GONE
                findViewById<EditText>(R.id.commentTxt).setText("")
            },{ it.printStackTrace() })
    }

    @SuppressLint("CheckResult")
    fun cancelOrder(){
        val type:Int
        // The cancel type is 3 only while the order is still "pending". Every other status,
        // including null, sends 1.
        type = if (orderData.status_slug != "pending")
            1
        else
            if (orderData.status_slug == "pending")
                3
            else
                1
        disposable=getClient().cancelOrder(orderData.id,getSP()!!.getString(Constants.userToken).toString(),type)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({

                RealTimeDataBase.updateOrderStatus(orderData.id,"canceled")
                finish()
            },{

                // The error path also marks the order canceled and closes the screen, so the
                // screen closes whether or not the server accepted the cancel.
                RealTimeDataBase.updateOrderStatus(orderData.id,"canceled")
                finish()
            })
    }

    fun isGoogleMapsInstalled(): Boolean {
        return try {
            // getApplicationInfo throws NameNotFoundException when the package is absent, which
            // maps to false.
            packageManager.getApplicationInfo("com.google.android.apps.maps", 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

    }


    @SuppressLint("CheckResult")
    private fun changeOrderStatus(status: String) {
        disposable=getClient().changeOrderStatus(orderData.id,status)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({_ ->
                orderData.status_slug=status
                // The local status changes only after the server accepts it, and the realtime copy
                // follows it.
                RealTimeDataBase.updateOrderStatus(orderData.id,status)
                if (status=="delivered" )
                    // A delivered order opens a rating entry keyed to the customer's user id.
                    RealTimeDataBase.createOrderRate(orderData.user.id,orderData.id,orderData.store_id)
                // Redraws the screen for the new status.
                orderStatus()

            }, { it.printStackTrace() })
    }
    private fun getAddressName(latLng: LatLng): String {
        try {
            val latitude = latLng.latitude
            val longitude = latLng.longitude
            val gcd = Geocoder(this, Locale.getDefault())
            val addresses: List<Address>
            if (Geocoder.isPresent()) {
                // Only the first match is used, so at most one result is requested.
                addresses = gcd.getFromLocation(latitude, longitude, 1)
                if (addresses.isNotEmpty()) {
                    val address = addresses[0].getAddressLine(0)
                    val address2 = addresses[0].getAddressLine(1)
                    val city = addresses[0].locality
                    val state = addresses[0].adminArea
                    val country = addresses[0].countryName
                    val postalCode = addresses[0].postalCode
                    val knownName = addresses[0].featureName
                    val showAddressName = "" + knownName + ", " + city + ", " + state + ", " + country
                    return showAddressName
                }
            }
            // Empty when no geocoder is present or nothing matches.
            return ""
        } catch (e: Exception) {
         // Any lookup failure also yields an empty name.
         return ""
        }

    }


}
