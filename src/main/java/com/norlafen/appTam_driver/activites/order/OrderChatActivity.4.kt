package com.norlafen.appTam_driver.activites.order

import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.classes.BaseActivity
import com.norlafen.appTam_driver.models.OrderData
import com.norlafen.appTam_driver.utils.Constants
import com.norlafen.appTam_driver.utils.MyPreferenceManager
import com.norlafen.appTam_driver.utils.RealTimeDataBase
import java.util.Calendar
import java.util.TimeZone

class OrderChatActivity : BaseActivity() , GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener,
    LocationListener {


     /**
      * orderData must be assigned before orderStatus runs. Reading it earlier throws
      * UninitializedPropertyAccessException.
      */
     lateinit var orderData:OrderData
    private var orderID = 0
    /**
     * friendImg is never reset to null in orderStatus, so a repeat call that finds no image loads
     * the image from the earlier call.
     */
    private var friendImg: String? = null
    private var myImg: String? = null

    /**
     * These options are applied as Glide defaults for both image loads below.
     */
    val requestOptions = RequestOptions()

    // Fills in the order details and shows or hides views according to the
    // order's status and the current user's role.
    private fun orderStatus() {

        // The store name and order number are written to both variants of each view, so whichever
        // layout is visible shows them.
        findViewById<TextView>(R.id.storeName_).text = orderData.store_name
        findViewById<TextView>(R.id.storeName).text = orderData.store_name
        findViewById<ConstraintLayout>(R.id.chatMsgLayout).visibility = View.VISIBLE
        findViewById<TextView>(R.id.textView17).text = resources.getString(R.string.shippingFee)
        findViewById<TextView>(R.id.textView17).visibility = View.VISIBLE
        findViewById<TextView>(R.id.textView18).visibility = View.VISIBLE
        findViewById<TextView>(R.id.orderNumber).text =
            "${getString(R.string.orderNumber)} ${orderData.id}"
        findViewById<TextView>(R.id.orderNumber_).text =
            "${getString(R.string.orderNumber)} ${orderData.id}"

        RealTimeDataBase.getOrderData(applicationContext,orderData.id,findViewById<ImageView>(R.id.storeImg))
        RealTimeDataBase.getOrderData(applicationContext,orderData.id,findViewById<ImageView>(R.id.storeImg))
        // These are hidden by default and shown again only by the role and status branches below.
        findViewById<Button>(R.id.readyToDeliverBtn).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.mandoobToolbar_).visibility = View.GONE

        myImg = getSP()!!.getString(Constants.userImageUrl).toString()
        // The fee comes from request.price. For example, a price of 25 shows as "25" followed by
        // the currency string. With no request it shows as "0".
        if (orderData.request != null) {
            findViewById<TextView>(R.id.textView18).text = "${orderData.request?.price} ${resources.getString(R.string.sar)}"

        }else{
            findViewById<TextView>(R.id.textView18).text="0 ${resources.getString(R.string.sar)}"

        }

        if (getSP()!!.getString(Constants.userType) == "driver" ||
            getSP()!!.getString(Constants.userType) == "merchant"){
            findViewById<Button>(R.id.readyToDeliverBtn).visibility = View.VISIBLE

            // A driver or merchant who placed this order is treated as the customer here: the
            // action button and mandoobToolbar_ stay hidden, and the provider is shown as the
            // other party. Otherwise they are serving the order and see the customer's name.
            if(getSP()!!.getInt(Constants.userID)==orderData.user.id){
                findViewById<Button>(R.id.readyToDeliverBtn).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.mandoobToolbar_).visibility = View.GONE
                if (orderData.provider!=null){
                    findViewById<TextView>(R.id.textView16).text = orderData.provider.name
                    friendImg = orderData?.provider.image
                }
                findViewById<TextView>(R.id.trackTxt).text  = resources.getString(R.string.track)
            }else{
                findViewById<ConstraintLayout>(R.id.toolbar_).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.mandoobToolbar_).visibility = View.VISIBLE
                findViewById<Button>(R.id.readyToDeliverBtn).visibility = View.VISIBLE
                findViewById<TextView>(R.id.textView18).visibility = View.VISIBLE
                findViewById<TextView>(R.id.textView17).visibility = View.VISIBLE

                findViewById<TextView>(R.id.trackTxt).text  = resources.getString(R.string.track_)
                findViewById<TextView>(R.id.textView16).text = orderData.user.name
                if (orderData.user.image != null) {
                     friendImg =  if(orderData.user.image !=null)orderData?.user?.image else null
                }
            }
            // CenterCrop runs before RoundedCorners, so the corners are cut on the cropped image.
            // With a 200 x 200 px target, a radius of 100 px gives a full circle.
            Glide.with(applicationContext).setDefaultRequestOptions(requestOptions)
                .load(friendImg)
                .transform(CenterCrop(), RoundedCorners(100))
                .into(findViewById<ImageView>(R.id.imageView9))
        }else {
            // An empty image string is skipped, so Glide receives null rather than an empty path.
            if (orderData.provider != null ) {
                if (orderData?.provider?.image!=null){
                    if(orderData?.provider?.image!=""){
                        friendImg =  if(orderData.provider.image !=null)orderData?.provider?.image else null
                    }
            }
            }
            findViewById<TextView>(R.id.trackTxt).text= resources.getString(R.string.track)

            Glide.with(applicationContext).setDefaultRequestOptions(requestOptions)
                .load(friendImg)

                .transform(CenterCrop(), RoundedCorners(100))
                .into(findViewById<ImageView>(R.id.imageView9))
            // With no provider assigned yet, the name field is hidden rather than left empty.
            if (orderData.provider!=null){
                findViewById<TextView>(R.id.textView16).text = orderData.provider.name
            }else{
                findViewById<TextView>(R.id.textView16).visibility = View.GONE
            }
            findViewById<TextView>(R.id.textView18).visibility = View.VISIBLE
            findViewById<TextView>(R.id.textView17).visibility = View.VISIBLE
            // For a customer, toolbar_ appears only once the order has left "pending".
            if (orderData.status_slug != "pending") {

                findViewById<ConstraintLayout>(R.id.toolbar_).visibility =
                    View.VISIBLE
            }
        }

        // Both status labels get the same text, localized by Constants.getStatus.
        findViewById<TextView>(R.id.orderStatus).text = Constants.getStatus(orderData.status_slug, applicationContext)

        findViewById<TextView>(R.id.orderStatus_).text = Constants.getStatus(orderData.status_slug, applicationContext)

        findViewById<ImageButton>(R.id.cancelOrderBtn_).visibility = View.GONE

        // Each status branch overrides the visibilities set above, so the role block must run
        // first. Any status not listed here changes no view, and the screen keeps the role-based
        // setup above.
        when (orderData.status_slug) {
            "accepted" -> {
                // "accepted" is the only state that shows the cancel button. All other branches
                // keep it hidden.
                findViewById<ImageButton>(R.id.cancelOrderBtn_).visibility = View.VISIBLE
                findViewById<Button>(R.id.readyToDeliverBtn).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.pendingLayout).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.chatLayout).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.chatMsgLayout).visibility = View.VISIBLE

                findViewById<Button>(R.id.selectImgBtn).isEnabled = true
                findViewById<EditText>(R.id.msgTxt).isEnabled = true
                findViewById<Button>(R.id.sendBtn).isEnabled = true
                if (getSP()!!.getString(Constants.userType) == "driver") {
                    if(getSP()!!.getInt(Constants.userID)== orderData.user.id){
                        findViewById<ConstraintLayout>(R.id.mandoobToolbar_).visibility = View.GONE
                    }else {
                        findViewById<ConstraintLayout>(R.id.mandoobToolbar_).visibility = View.VISIBLE

                        // Without a bill, the action button keeps whatever text it already had.
                        if (orderData.bill != null ) {
                            findViewById<TextView>(R.id.mandoobActionTxt).text = getString(R.string.orderRecievedMsg)
                            findViewById<Button>(R.id.mandoobActionBtn).text = getString(R.string.orderRecieved)
                        }
                        // Only the serving driver or merchant in "accepted" calls checkLocation.
                        // The customer never does.
                        checkLocation()

                    }
                }else if (getSP()!!.getString(Constants.userType) == "merchant"){
                    if(getSP()!!.getInt(Constants.userID)== orderData.user.id){
                        findViewById<ConstraintLayout>(R.id.mandoobToolbar_).visibility = View.GONE
                    }else {
                        findViewById<ConstraintLayout>(R.id.mandoobToolbar_).visibility = View.VISIBLE

                        if (orderData.bill != null ) {
                            findViewById<TextView>(R.id.mandoobActionTxt).text = getString(R.string.orderPrepared_)
                            findViewById<Button>(R.id.mandoobActionBtn).text = getString(R.string.orderPrepared)
                        }
                        checkLocation()

                    }
                }else{
                    findViewById<ConstraintLayout>(R.id.mandoobToolbar_).visibility = View.GONE
                }
                findViewById<RelativeLayout>(R.id.trackLayout).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.callLayout).visibility = View.VISIBLE
                var cal = Calendar.getInstance()
                cal.timeZone = TimeZone.getTimeZone("UTC")
                // The fee above shows 0 when request is null. getOrderData_2 is called only in
                // that case.
                if(orderData.request==null) {
                    getOrderData_2()
                }
            }
            "pending" -> {
                findViewById<ImageButton>(R.id.cancelOrderBtn_).visibility = View.GONE
                // The message bar is hidden while pending, so no messages can be sent before
                // acceptance.
                findViewById<ConstraintLayout>(R.id.chatMsgLayout).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.mandoobToolbar_).visibility =
                    View.GONE
                // In "pending" a driver or merchant serving the order sees the chat and the ready
                // button. The customer sees pendingLayout instead of the chat.
                if (getSP()!!.getString(Constants.userType) == "driver" ||
                    getSP()!!.getString(Constants.userType) == "merchant"
                    ){
                    findViewById<ConstraintLayout>(R.id.chatLayout).visibility = View.VISIBLE
                    findViewById<ConstraintLayout>(R.id.pendingLayout).visibility = View.GONE
                    findViewById<ConstraintLayout>(R.id.mandoobToolbar_).visibility =
                        View.GONE
                    findViewById<ConstraintLayout>(R.id.toolbar_).visibility =
                        View.GONE
                    if(getSP()!!.getInt(Constants.userID)== orderData.user.id){
                        findViewById<Button>(R.id.readyToDeliverBtn).visibility = View.GONE
                        findViewById<ConstraintLayout>(R.id.chatLayout).visibility = View.GONE
                        findViewById<ConstraintLayout>(R.id.pendingLayout).visibility = View.VISIBLE
                        findViewById<ConstraintLayout>(R.id.mandoobToolbar_).visibility = View.GONE
                    }else {
                        findViewById<Button>(R.id.readyToDeliverBtn).visibility = View.VISIBLE
                        findViewById<ConstraintLayout>(R.id.toolbar_).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.textView16).text = orderData.user.name
                    }
                }else {
                    findViewById<ConstraintLayout>(R.id.chatLayout).visibility = View.GONE
                    findViewById<Button>(R.id.readyToDeliverBtn).visibility = View.GONE

                    findViewById<ConstraintLayout>(R.id.pendingLayout).visibility = View.VISIBLE
                }
                findViewById<RelativeLayout>(R.id.trackLayout).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.callLayout).visibility = View.GONE
                findViewById<ImageButton>(R.id.cancelOrderBtn_).visibility = View.GONE
            }
            "on_way" -> {
                findViewById<ImageButton>(R.id.cancelOrderBtn_).visibility = View.GONE
                findViewById<Button>(R.id.readyToDeliverBtn).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.pendingLayout).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.chatLayout).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.chatMsgLayout).visibility = View.VISIBLE
                findViewById<Button>(R.id.selectImgBtn).isEnabled = true
                findViewById<EditText>(R.id.msgTxt).isEnabled = true
                findViewById<Button>(R.id.sendBtn).isEnabled = true
                if (getSP()!!.getString(Constants.userType) == "driver" ||
                    getSP()!!.getString(Constants.userType) == "merchant") {
                    if(getSP()!!.getInt(Constants.userID)== orderData.user.id){
                        findViewById<ConstraintLayout>(R.id.mandoobToolbar_).visibility = View.GONE
                    }else {
                        findViewById<ConstraintLayout>(R.id.mandoobToolbar_).visibility = View.VISIBLE
                        if (orderData.bill != null ) {
                            findViewById<TextView>(R.id.mandoobActionTxt).text = getString(R.string.orderArrivedMsg)
                            findViewById<Button>(R.id.mandoobActionBtn).text = getString(R.string.orderArrived)
                        }
                    }
                }else{
                    findViewById<ConstraintLayout>(R.id.mandoobToolbar_).visibility = View.GONE
                }
                findViewById<RelativeLayout>(R.id.trackLayout).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.callLayout).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.cancelOrderBtn_).visibility = View.GONE
            }
            "received" ->{

                findViewById<ImageButton>(R.id.cancelOrderBtn_).visibility = View.GONE
                findViewById<Button>(R.id.readyToDeliverBtn).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.pendingLayout).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.chatLayout).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.chatMsgLayout).visibility = View.VISIBLE
                findViewById<Button>(R.id.selectImgBtn).isEnabled = true
                findViewById<EditText>(R.id.msgTxt).isEnabled = true
                findViewById<Button>(R.id.sendBtn).isEnabled = true
                if (getSP()!!.getString(Constants.userType) == "driver" ||
                    getSP()!!.getString(Constants.userType) == "merchant") {
                    if(getSP()!!.getInt(Constants.userID)== orderData.user.id){
                        findViewById<ConstraintLayout>(R.id.mandoobToolbar_).visibility = View.GONE
                    }else {
                        findViewById<ConstraintLayout>(R.id.mandoobToolbar_).visibility = View.VISIBLE
                        if (orderData.bill != null ) {
                            findViewById<TextView>(R.id.mandoobActionTxt).text = getString(R.string.issue_an_invoice_to_the_customer)
                            findViewById<Button>(R.id.mandoobActionBtn).text = getString(R.string.issue_invoice)
                        }
                    }
                }else{
                    findViewById<ConstraintLayout>(R.id.mandoobToolbar_).visibility = View.GONE
                }
                findViewById<RelativeLayout>(R.id.trackLayout).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.callLayout).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.cancelOrderBtn_).visibility = View.GONE
            }
            "arrived" ->{
                findViewById<ImageButton>(R.id.cancelOrderBtn_).visibility = View.GONE
                findViewById<Button>(R.id.readyToDeliverBtn).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.pendingLayout).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.chatLayout).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.chatMsgLayout).visibility = View.VISIBLE
                findViewById<Button>(R.id.selectImgBtn).isEnabled = true
                findViewById<EditText>(R.id.msgTxt).isEnabled = true
                findViewById<Button>(R.id.sendBtn).isEnabled = true
                if (getSP()!!.getString(Constants.userType) == "driver" ||
                    getSP()!!.getString(Constants.userType) == "merchant"){
                    if(getSP()!!.getInt(Constants.userID)== orderData.user.id){
                        findViewById<ConstraintLayout>(R.id.mandoobToolbar_).visibility = View.GONE
                    }else {
                        findViewById<ConstraintLayout>(R.id.mandoobToolbar_).visibility = View.VISIBLE
                        // In "arrived" the action text is set whether or not a bill exists. In
                        // other states it changes only when bill is non-null.
                        findViewById<TextView>(R.id.mandoobActionTxt).text = getString(R.string.orderDeliveredMsg)
                        findViewById<Button>(R.id.mandoobActionBtn).text = getString(R.string.orderDelivered)
                    }
                }else{
                    findViewById<ConstraintLayout>(R.id.mandoobToolbar_).visibility = View.GONE
                    Toast.makeText(applicationContext,getString(R.string.congrats_),Toast.LENGTH_LONG).show()

                    // Any exception from finding or playing the sound is only logged, so the rest
                    // of this branch still runs.
                    try {
                        // The default notification URI and the ringtone can both be null, and the
                        // sound is skipped in that case.
                        val notification: Uri? =
                            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                        val r: Ringtone? = RingtoneManager.getRingtone(applicationContext, notification)
                        if (r != null) {
                            // Ringtone volume runs from 0 to 1, so 1f is full volume.
                            val vol = 1f
                            r.volume = vol
                            r.play()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                findViewById<RelativeLayout>(R.id.trackLayout).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.callLayout).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.cancelOrderBtn_).visibility = View.GONE
            }
            "delivered" -> {
                findViewById<ImageButton>(R.id.cancelOrderBtn_).visibility = View.GONE
                findViewById<ImageButton>(R.id.cancelOrderBtn_).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.pendingLayout).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.chatLayout).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.chatMsgLayout).visibility = View.VISIBLE
                findViewById<Button>(R.id.readyToDeliverBtn).visibility = View.GONE
                // Once delivered, the chat stays visible but read-only: text, send and image
                // selection are disabled.
                findViewById<EditText>(R.id.msgTxt).isEnabled = false
                findViewById<Button>(R.id.sendBtn).isEnabled = false
                findViewById<Button>(R.id.selectImgBtn).isEnabled = false
                if (getSP()!!.getString(Constants.userType) == "driver" ||
                    getSP()!!.getString(Constants.userType) == "merchant") {
                    findViewById<ConstraintLayout>(R.id.mandoobToolbar_).visibility = View.GONE
                    if(getSP()!!.getInt(Constants.userID)== orderData.user.id){
                        // Only the party who placed the order gets the congratulation toast and
                        // the rating check.
                        Toast.makeText(applicationContext,getString(R.string.congrats),Toast.LENGTH_LONG).show()
                        checkRate()
                        if(orderData.provider!=null){


                            // Preferences may not exist yet. A new MyPreferenceManager is set
                            // before writing, so the provider id, client id and image survive for
                            // checkRate and later screens.
                            if(getSP()!=null){
                                getSP()!!.putInt(Constants.mandoobID,orderData.provider.id)
                                getSP()!!.putInt(Constants.clientID,orderData.user.id)
                                // The image URL is stored only when non-empty, so an empty value
                                // never replaces a saved one.
                                if(orderData.provider?.image!=null) {
                                    if (orderData.provider.image.length > 0) {
                                        getSP()!!.putString(Constants.mandoobImageUrl,orderData.provider.image)
                                    }
                                }
                            }else{
                                setSP(MyPreferenceManager(applicationContext))
                                getSP()!!.putInt(Constants.mandoobID,orderData.provider.id)
                                getSP()!!.putInt(Constants.clientID,orderData.user.id)
                                if(orderData.provider?.image!=null) {
                                    if (orderData.provider.image.length > 0) {
                                        getSP()!!.putString(Constants.mandoobImageUrl,orderData.provider.image)
                                    }
                                }
                            }
                        }
                        // orderID is saved even when the order has no provider, so only mandoobID
                        // and the image can be missing afterwards.
                        getSP()!!.putInt(Constants.orderID,orderData.id)
                    }
                }else {
                    Toast.makeText(applicationContext,getString(R.string.congrats),Toast.LENGTH_LONG).show()
                    checkRate()

                    if(getSP()!=null){
                        if(orderData.provider!=null){
                            getSP()!!.putInt(Constants.mandoobID,orderData.provider.id)
                            // In this branch any non-null image is stored, including an empty
                            // string.
                            if(orderData.provider?.image!=null) {
                                getSP()!!.putString(Constants.mandoobImageUrl,orderData.provider.image)
                            }
                        }
                    }else{
                        setSP(MyPreferenceManager(applicationContext))
                        if(orderData.provider!=null){
                            getSP()!!.putInt(Constants.mandoobID,orderData.provider.id)
                            if(orderData.provider?.image!=null) {
                                getSP()!!.putString(Constants.mandoobImageUrl,orderData.provider.image)
                            }
                        }
                    }
                    getSP()!!.putInt(Constants.orderID,orderData.id)
                }
                findViewById<RelativeLayout>(R.id.trackLayout).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.callLayout).visibility = View.GONE
            }
            "canceled" -> {
                findViewById<ImageButton>(R.id.cancelOrderBtn_).visibility = View.GONE
                // A canceled order still shows the chat history, but the message bar, toolbars and
                // track and call links are hidden.
                findViewById<ConstraintLayout>(R.id.chatLayout).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.pendingLayout).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.chatMsgLayout).visibility = View.GONE
                findViewById<Button>(R.id.readyToDeliverBtn).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.toolbar_).visibility = View.GONE
                if(getSP()!!.getString(Constants.userType)=="driver" ||
                    getSP()!!.getString(Constants.userType)=="merchant"){
                    findViewById<ConstraintLayout>(R.id.mandoobToolbar_).visibility = View.GONE
                }
                findViewById<RelativeLayout>(R.id.trackLayout).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.callLayout).visibility = View.GONE
                findViewById<ImageButton>(R.id.cancelOrderBtn_).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.toolbar_).visibility = View.GONE

            }
            else -> {
                getString(R.string.pending)
            }
        }
    }

}
