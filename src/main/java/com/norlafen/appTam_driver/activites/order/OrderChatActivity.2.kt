package com.norlafen.appTam_driver.activites.order

import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.github.dhaval2404.imagepicker.ImagePicker
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DatabaseReference
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.order.bill.BillActivity
import com.norlafen.appTam_driver.activites.order.offers.AddOfferToOrderActivity
import com.norlafen.appTam_driver.activites.order.track.TrackActivity
import com.norlafen.appTam_driver.classes.BaseActivity
import com.norlafen.appTam_driver.utils.Constants
import com.norlafen.appTam_driver.utils.asString_
import com.norlafen.appTam_driver.utils.RealTimeDataBase
import android.view.View
import java.util.Date
import java.util.HashMap
import okhttp3.MediaType
import okhttp3.RequestBody

class OrderChatActivity : BaseActivity(), GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    var chatListener: ChildEventListener? = null
    var database: DatabaseReference? = null
    
    private fun buttons() {
        findViewById<Button>(R.id.menu_btn_).setOnClickListener {
            if (chatListener != null)
                database!!.removeEventListener(chatListener!!)
            finish()
        }

        findViewById<Button>(R.id.menu_btn).setOnClickListener {
            if (chatListener != null)
                database!!.removeEventListener(chatListener!!)
            finish()
        }

        findViewById<Button>(R.id.readyToDeliverBtn).setOnClickListener {

            val intent = Intent(this, AddOfferToOrderActivity::class.java)
            intent.putExtra("orderData", orderData)
            startActivity(intent)

        }

        findViewById<Button>(R.id.callBtn).setOnClickListener {

            var number = ""
            if (sp!!.getString(Constants.userType) == "driver" || sp!!.getString(Constants.userType) == "merchant") {
                if (sp!!.getInt(Constants.userID) == orderData.user.id) {
                    number = orderData.provider.phone
                } else {
                    number = orderData.user.phone
                }
            } else if (sp!!.getString(Constants.userType) == "client") {
                number = orderData.provider.phone
            }
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")))
        }

        findViewById<Button>(R.id.trackBtn).setOnClickListener {


            if (sp!!.getString(Constants.userType) == "driver" || sp!!.getString(Constants.userType) == "merchant") {
                if (sp!!.getInt(Constants.userID) == orderData.user.id) {
                    val intent = Intent(applicationContext, TrackActivity::class.java)
                    intent.putExtra("orderData", orderData)
                    intent.putExtra("firstTime", true)
                    startActivity(intent)
                } else {
                    if (isGoogleMapsInstalled()!!) {
                        var latitude = ""
                        var lng = ""
                        if (orderData.status_slug =="accepted"){
                            latitude = orderData.client_lat.toString() + ")"
                            lng = orderData.client_lng.toString() + ")"
                        }else{
                            latitude = orderData.delivering_lat.toString() + ")"
                            lng = orderData.delivering_lng.toString() + ")"
                        }
                        val mapIntent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("google.navigation:q=$latitude,$lng&mode=d")
                        )
                        // Make the Intent explicit by setting the Google Maps package
                        mapIntent.setPackage("com.google.android.apps.maps");
                        // Attempt to start an activity that can handle the Intent
                        startActivity(mapIntent)
                    }
                }
            } else if (sp!!.getString(Constants.userType) == "client") {
                val intent = Intent(applicationContext, TrackActivity::class.java)
                intent.putExtra("orderData", orderData)
                intent.putExtra("firstTime", true)
                startActivity(intent)
            }
        }

        findViewById<Button>(R.id.selectImgBtn).setOnClickListener {
            ImagePicker.with(this)
                .compress(1024)
                .maxResultSize(1080, 1080)
                .start(111)
        }

        findViewById<Button>(R.id.sendBtn).setOnClickListener { it ->
            try {
                it.isEnabled = false

                hideKeyboard()
                val msg = findViewById<EditText>(R.id.msgTxt).text.toString()

                if (orderData.provider == null) {
                    it.isEnabled = true

                    val sb = findViewById<Button>(R.id.sendBtn)
                    sb.performClick()
                    return@setOnClickListener

                }

                var si = 0
                var ri = 0
                if (sp!!.getString(Constants.userType) == "driver" || sp!!.getString(Constants.userType) == "merchant") {
                    si = sp!!.getInt(Constants.userID)
                    ri = orderData.user.id
                } else {
                    ri = sp!!.getInt(Constants.userID)
                    si = orderData.user.id
                }

                if (msg.length > 0) {
                    val mMap: HashMap<String, Any> = HashMap()
                    mMap["created"] = Date().asString_()
                    mMap["msg"] = msg
                    mMap["sender"] = si
                    mMap["to"] = ri
                    RealTimeDataBase.createNewMsg(orderData.user.id, orderData.id, mMap)
                    val bodyMsg: RequestBody =
                        RequestBody.create(MediaType.parse("text/plain"), msg)
                    Constants.addNewMessage(applicationContext, orderData.id, bodyMsg, null)
                    it.isEnabled = true
                    findViewById<EditText>(R.id.msgTxt).setText("")
                }

            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                it.isEnabled = true
                val sb = findViewById<Button>(R.id.sendBtn)
                sb.performClick()
            }
        }

        findViewById<RecyclerView>(R.id.chatRecyclerView).addOnLayoutChangeListener(
            OrderChatLayoutChangeListener(
                this
            )
        )
        findViewById<Button>(R.id.mandoobActionBtn).setOnClickListener {

            if (orderData.status_slug == "accepted") {
                changeOrderStatus("received")
            } else if (orderData.status_slug == "received") {
                val intent = Intent(this, BillActivity::class.java)
                intent.putExtra("orderData", orderData)
                if (orderData.request != null) {
                    intent.putExtra("deliveryCost", orderData.request.price)
                    intent.putExtra("offerID", orderData.request.id)
                }
                intent.putExtra("orderID", orderData.id)
                startActivityForResult(intent, 1100)
            } else if (orderData.status_slug == "on_way") {
                changeOrderStatus("arrived")
            } else if (orderData.status_slug == "arrived") {

                changeOrderStatus("delivered")

            } else if (orderData.status_slug == "delivered" || orderData.status_slug == "canceled") {
                findViewById<RelativeLayout>(R.id.trackLayout).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.callLayout).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.toolbar_).visibility = View.GONE
            }

        }

        findViewById<Button>(R.id.paymentActionBtn).setOnClickListener {
            openGateway(orderAmount)
        }

        findViewById<Button>(R.id.cancelOrderBtn).setOnClickListener(
            CancelOrderClickListener(
                this
            )
        )

        findViewById<ImageButton>(R.id.cancelOrderBtn_).setOnClickListener {
            findViewById<Button>(R.id.cancelOrderBtn).performClick()
        }


        findViewById<ImageButton>(R.id.imgBtn1).setOnClickListener {
            findViewById<ImageButton>(R.id.imgBtn1).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_1_1
                )
            )
            findViewById<ImageButton>(R.id.imgBtn2).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_2
                )
            )
            findViewById<ImageButton>(R.id.imgBtn3).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_3
                )
            )
            findViewById<ImageButton>(R.id.imgBtn4).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_4
                )
            )
            findViewById<ImageButton>(R.id.imgBtn5).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_5
                )
            )
            rate = 1
        }
        findViewById<ImageButton>(R.id.imgBtn2).setOnClickListener {
            findViewById<ImageButton>(R.id.imgBtn1).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_1
                )
            )
            findViewById<ImageButton>(R.id.imgBtn2).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_2_2
                )
            )
            findViewById<ImageButton>(R.id.imgBtn3).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_3
                )
            )
            findViewById<ImageButton>(R.id.imgBtn4).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_4
                )
            )
            findViewById<ImageButton>(R.id.imgBtn5).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_5
                )
            )
            rate = 2
        }
        findViewById<ImageButton>(R.id.imgBtn3).setOnClickListener {
            findViewById<ImageButton>(R.id.imgBtn1).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_1
                )
            )
            findViewById<ImageButton>(R.id.imgBtn2).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_2
                )
            )
            findViewById<ImageButton>(R.id.imgBtn3).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_3_3
                )
            )
            findViewById<ImageButton>(R.id.imgBtn4).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_4
                )
            )
            findViewById<ImageButton>(R.id.imgBtn5).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_5
                )
            )
            rate = 3
        }
        findViewById<ImageButton>(R.id.imgBtn4).setOnClickListener {
            findViewById<ImageButton>(R.id.imgBtn1).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_1
                )
            )
            findViewById<ImageButton>(R.id.imgBtn2).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_2
                )
            )
            findViewById<ImageButton>(R.id.imgBtn3).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_3
                )
            )
            findViewById<ImageButton>(R.id.imgBtn4).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_4_4
                )
            )
            findViewById<ImageButton>(R.id.imgBtn5).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_5
                )
            )
            rate = 4
        }
        findViewById<ImageButton>(R.id.imgBtn5).setOnClickListener {
            findViewById<ImageButton>(R.id.imgBtn1).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_1
                )
            )
            findViewById<ImageButton>(R.id.imgBtn2).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_2
                )
            )
            findViewById<ImageButton>(R.id.imgBtn3).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_3
                )
            )
            findViewById<ImageButton>(R.id.imgBtn4).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_4
                )
            )
            findViewById<ImageButton>(R.id.imgBtn5).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_5_5
                )
            )
            rate = 5
        }

        findViewById<Button>(R.id.button2).setOnClickListener {

            if (!rateMandoob) {
                if (rate != 0) {
                    sendRate()
                }
            } else {
                if (rate != 0) {
                    sendStoreRate()
                }
            }
        }

    }

}
