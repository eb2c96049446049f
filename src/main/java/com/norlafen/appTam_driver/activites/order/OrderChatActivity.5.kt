package com.norlafen.appTam_driver.activites.order

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationServices
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.classes.BaseActivity
import com.norlafen.appTam_driver.models.MessageEvent
import com.norlafen.appTam_driver.models.OrderData
import com.norlafen.appTam_driver.utils.Constants
import com.norlafen.appTam_driver.utils.LocaleHelper
import com.norlafen.appTam_driver.utils.SocketService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.json.JSONException

@SuppressLint("Registered")
class OrderChatActivity : BaseActivity(), GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    lateinit var orderData: OrderData

    private var database: DatabaseReference? = null

    /**
     * Detaches the chat listener and cancels any pending order request so neither calls back into
     * a destroyed activity.
     */
    public override fun onDestroy() {
        super.onDestroy()
        if (chatListener != null) {
            database!!.removeEventListener(chatListener!!)
            chatListener = null
        }

        if(disposable != null) {
            disposable!!.dispose()
        }
    }

    private var mLocationManager: LocationManager? = null
    private var mGoogleApiClient: GoogleApiClient? = null

    override fun onConnected(p0: Bundle?) {

    }

    override fun onLocationChanged(p0: Location) {

    }

    override fun onConnectionSuspended(p0: Int) {

    }

    override fun onConnectionFailed(p0: ConnectionResult) {

    }

    private var disposable: Disposable? = null

    /**
     * Dispatches on the event type string; types not listed here are ignored.
     */
    public override fun onMessageEvent(data: MessageEvent) {
        when(data.type) {
            "startOrder" -> {
                // A JSONException from addMessages is only logged, so the status and payment steps
                // below still run.
                try {
                    addMessages()
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                // Only non-COD orders refresh status here, and the payment inspection screen opens
                // only while binding.isPayed is false.
                if (!orderData.is_cod) {
                    orderStatus()
                    if (!binding.isPayed) {
                        val popPayment = Intent(this, OrderPaymentInspectionActivity::class.java)
                        popPayment.putExtra(Constants.orderData, orderData)
                        startActivity(popPayment)
                    }
                }
            }

            "changeOrderStatus" -> {
                orderStatus()
            }

            "updateCheckListValue" -> {
                orderStatus()
            }

            "orderComplete" -> {
                finish()
            }

            "cancelOrder" -> {
                finish()
            }
        }
    }

    private fun checkLocation() {
        mGoogleApiClient =
            GoogleApiClient.Builder(applicationContext).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).addApi(LocationServices.API).build()

        mLocationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        checkLocation_()
    }

    private fun checkLocation_(): Boolean {
        // The return value reads the setting again rather than waiting on the dialog, so it
        // reflects the state before the user acts.
        if (!isLocationEnabled()) showAlert()
        return isLocationEnabled()
    }

    private fun showAlert() {
        try {
            val dialog: AlertDialog.Builder =
                AlertDialog.Builder(this@OrderChatActivity)
                    .setTitle(getString(R.string.enableLocation))
                    .setMessage(getString(R.string.locationSettings))
                    .setPositiveButton(getString(R.string.locationSetting),
                        DialogInterface.OnClickListener { paramDialogInterface, paramInt ->
                            try {
                                val myIntent: Intent =
                                    Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                                startActivity(myIntent)
                            } catch (e: Exception) {
                                // If the plain start throws, it is retried once with
                                // FLAG_ACTIVITY_NEW_TASK.
                                val myIntent: Intent =
                                    Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                startActivity(myIntent)
                            }
                        })
                    .setNegativeButton(getString(R.string.Cancel),
                        DialogInterface.OnClickListener { paramDialogInterface, paramInt -> })
            // Any failure while building or showing the dialog is swallowed, so this never throws
            // to the caller.
            dialog.show()
        } catch (e: Exception) {
        }
    }

    private fun getOrderData_2() {
        val apiService = client
        // The fetch runs on the io scheduler and delivers on the main thread. Any error calls this
        // method again at once, which replaces disposable with the new subscription.
        disposable = apiService.getOrder(orderData.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ orderData1 ->
                if(this != null) {
                    // The fetched order replaces orderData before the status is redrawn from it.
                    orderData = orderData1
                    orderStatus()
                }
            }) { this.getOrderData_2() }
    }

    private fun checkRate() {
        // Reads ordersRate/<userID> once, with no live listener.
        val db = FirebaseDatabase.getInstance().reference.child("ordersRate")
        db.child(getSP()!!.getInt(Constants.userID).toString())
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    if (dataSnapshot.childrenCount > 0) {
                        // The ratings arrive either as a list or as a map keyed by order id
                        if (dataSnapshot.value is List<*>) {
                            for (c in dataSnapshot.value as List<Any?>) {
                                // Gaps in a list-shaped snapshot arrive as null entries and are
                                // skipped.
                                if (c != null) {
                                    val snap = c as HashMap<String, Any>
                                    if (snap["rate"] != null) {
                                        // An empty "rate" string marks an unrated order. Each
                                        // match calls setOrderID, so the last unrated entry wins.
                                        if (snap["rate"] as String == "") {
                                            val rateLayout = findViewById<RelativeLayout>(R.id.rateLayout)
                                            rateLayout.visibility = View.VISIBLE
                                            // Firebase returns whole numbers as Long, so the order
                                            // id is narrowed to Int.
                                            setOrderID((snap["orderid"] as Long).toInt())
                                        }
                                    }
                                }
                            }
                        } else if (dataSnapshot.value is HashMap<*, *>) {
                            for (c in (dataSnapshot.value as HashMap<Any, Any>)) {
                                val snap = c.value as HashMap<String, Any>
                                if (snap["rate"] != null) {
                                    if (snap["rate"] as String == "") {
                                        try {
                                            // In the map form the key is the order id. The String
                                            // parse is tried first, then a Long cast. If both
                                            // fail, the id is not set but the layout is still
                                            // shown.
                                            setOrderID((c.key as String).toInt())
                                        }catch (e:Exception){
                                            try {
                                                setOrderID((c.key as Long).toInt())
                                            }catch (e2:Exception){

                                            }
                                        }
                                        val rateLayout = findViewById<RelativeLayout>(R.id.rateLayout)
                                        rateLayout.visibility = View.VISIBLE
                                    }
                                }
                            }
                        }
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {

                }
            })
    }

    private var chatListener: ChildEventListener? = null

    private fun getOrderChat() {
        listenForNewMessages()
    }

    @SuppressLint("SetTextI18n")
    fun listenForNewMessages() {
        // The listener is created and attached only once, under chat/<user id>/<order id>/msgs.
        // onDestroy removes it.
        if (chatListener == null) {
            chatListener = object : ChildEventListener {
                override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {

                }

                override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {

                }

                override fun onChildRemoved(snapshot: DataSnapshot) {

                }

                override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {

                }

                override fun onCancelled(error: DatabaseError) {

                }
            }
            database!!.child("chat")
                .child(orderData.user.id.toString())
                .child(orderData.id.toString()).child("msgs")
                .addChildEventListener(chatListener!!)
        }
    }

    @Throws(JSONException::class)
    private fun addMessages() {
        // Driver and merchant accounts take the user id, client accounts take the provider id, and
        // any other type gives 0.
        val providerID = if (getSP()!!.getString(Constants.userType) == "driver" || getSP()!!.getString(Constants.userType) == "merchant") orderData.user.id else if(getSP()!!.getString(Constants.userType) == "client") orderData.provider.id else 0
        // Any language tag containing "ar" maps to "ar", and everything else maps to "en".
        val lang: String = if(LocaleHelper.getLanguage(applicationContext)!!.contains("ar")) "ar" else "en"

        var msg: String? = null
        // Messages go out in a fixed order: an empty text with a null payload, the pickup map, the
        // delivery map, then the welcome text.
        SocketService.sendNewMsg(getSP()!!.getInt(Constants.userID), orderData.provider.id, "", msg, orderData.id)

        // Static map image with one blue marker at "lat,lng". For example, 24.7 and 46.6 become
        // markers=color:blue|24.7,46.6.
        var imgUrl = "https://maps.googleapis.com/maps/api/staticmap?size=600x400&language=$lang&markers=color:blue|" + orderData.client_lat + ',' + orderData.client_lng + "&key=YOUR_GOOGLE_MAPS_API_KEY"
        SocketService.sendNewMsg(getSP()!!.getInt(Constants.userID), orderData.provider.id, getString(R.string.pickup_location), imgUrl, orderData.id)

        imgUrl = "https://maps.googleapis.com/maps/api/staticmap?size=600x400&language=$lang&markers=color:blue|" + orderData.delivering_lat + ',' + orderData.delivering_lng + "&key=YOUR_GOOGLE_MAPS_API_KEY"
        SocketService.sendNewMsg(getSP()!!.getInt(Constants.userID), orderData.provider.id, getString(R.string.delivery_location), imgUrl, orderData.id)

        // The welcome string is formatted with the provider's name.
        msg = getString(R.string.welcomeMsg, orderData.provider.name)
        SocketService.sendNewMsg(getSP()!!.getInt(Constants.userID), orderData.provider.id, msg, null, orderData.id)
    }
}
