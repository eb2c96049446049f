package com.norlafen.appTam_driver.activites.order

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.classes.BaseActivity
import com.norlafen.appTam_driver.classes.NotificationCenter
import com.norlafen.appTam_driver.classes.NotificationType
import com.norlafen.appTam_driver.models.OrderData
import com.norlafen.appTam_driver.utils.Constants
import com.norlafen.appTam_driver.utils.RealTimeDataBase
import com.norlafen.appTam_driver.utils.asString_
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.Date
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class OrderChatActivity : BaseActivity(), GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    lateinit var orderData: OrderData
    private var imgFile: File? = null
    private val PERMISSION_ID = 44
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == 111 && resultCode == RESULT_OK){

            val fileUri = data!!.data
            uploadImage(fileUri!!)

            try {
                val tt = BitmapFactory.decodeStream(contentResolver.openInputStream(fileUri))

                imgFile = File(applicationContext.cacheDir, "imgFile" + ".png")
                imgFile!!.createNewFile()

                val bos = ByteArrayOutputStream()
                tt.compress(Bitmap.CompressFormat.PNG, 80 /*ignored for PNG*/, bos)
                val bitmapdata = bos.toByteArray()

                val fos = FileOutputStream(imgFile)
                fos.write(bitmapdata)
                fos.flush()
                fos.close()
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }

        }
        if(requestCode == 1100 && resultCode == RESULT_OK){
            changeOrderStatus("on_way")
            orderData = data!!.getSerializableExtra("orderData") as OrderData
            orderStatus()
            val vat = (if (Constants.aboutData != null) Constants.aboutData!!.vat_tax.toDouble() else 0.0)/100.0
            val tax = orderData.bill.delivery_cost * vat
            val txt = this.getString(
                R.string.issueInvoice,
                orderData.bill.total_order_cost,
                orderData.bill.delivery_cost,
                vat,
                orderData.bill.total_order_cost + orderData.bill.delivery_cost + tax
            )
            val to: Int? =
                if (SP!!.getString(Constants.userType) == "driver" || SP!!.getString(Constants.userType) == "merchant"){
                    if (SP!!.getInt(Constants.userID) == orderData.user.id){
                        orderData.provider.id!!
                    }else{
                        orderData.user.id!!
                    }
                }
                else{
                    orderData.provider.id!!
                }
            val chatMsg: HashMap<String, Any> = hashMapOf(
                "created" to Date().asString_(),
                "msg" to txt,
                "to" to to!!,
                "sender" to SP!!.getInt(Constants.userID)!!,
                "tax" to tax,
                "purchases" to orderData.bill.total_order_cost,
                "deliveryFees" to orderData.bill.delivery_cost,
                "total" to orderData.bill.total_order_cost + orderData.bill.delivery_cost + tax
            )
            if (orderData.bill.image != null){
                if (orderData.bill.image != ""){
                    try {
                        Glide
                            .with(applicationContext)
                            .asBitmap()
                            .load(orderData.bill.image)
                            .into(object : CustomTarget<Bitmap>() {
                                override fun onResourceReady(
                                    resource: Bitmap,
                                    transition: Transition<in Bitmap>?
                                ) {
                                    chatMsg["img"] = orderData.bill.image!!
                                    RealTimeDataBase.createNewMsg(orderData.user.id!!, orderData.id, chatMsg)
                                    val fileBody = RequestBody.create(MediaType.parse("image/*"), Constants.BitMapToString_(resource))

                                    val filePart = MultipartBody.Part.createFormData("image", "billImage", fileBody)

                                    val messageBody = RequestBody.create(MediaType.parse("text/plain"), txt)

                                    Constants.addNewMessage(applicationContext, orderData.id, messageBody, filePart)
                                }

                                override fun onLoadCleared(placeholder: Drawable?) {

                                }

                            })
                    }catch (e: Exception){
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }
                }else{
                    RealTimeDataBase.createNewMsg(orderData.user.id!!, orderData.id, chatMsg)
                    val messageBody = RequestBody.create(MediaType.parse("text/plain"), txt)
                    Constants.addNewMessage(applicationContext, orderData.id, messageBody, null)
                }
            }else{
                RealTimeDataBase.createNewMsg(orderData.user.id!!, orderData.id, chatMsg)
                val messageBody = RequestBody.create(MediaType.parse("text/plain"), txt)
                Constants.addNewMessage(applicationContext, orderData.id, messageBody, null)
            }
        }
        if (resultCode == RESULT_OK && requestCode == 1000){
            if (data!!.getStringExtra("pt_response_code") == "100" && data.getStringExtra("pt_result") == "Approved"){
                orderData.paid = true
                Constants.orderPaid(applicationContext, orderData.id)
                getPaymentView()
                Log.e("Tag", data.getStringExtra("pt_response_code"))
                Log.e("Tag", data.getStringExtra("pt_transaction_id"))
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == PERMISSION_ID) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkLocation();
            }
        }
    }

    override fun onResume() {
        super.onResume()

        NotificationCenter().addObserver(this,NotificationType.newChatMessage,newChatMessage)
        NotificationCenter().addObserver(this,NotificationType.newOffer,newOrderOffer)

        FirebaseDatabase.getInstance().reference.child("orderOffers").child(orderData.user.id.toString()).child(orderData.id.toString()).child(
            SP!!.getInt(Constants.userID)!!.toString()
        ).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (dataSnapshot.childrenCount > 0){
                    val value = dataSnapshot.value as HashMap<*, *>
                    val orderid = (value["orderid"] as Long).toInt()
                    val status: String = if (value["status"] != null) value["status"] as String else ""
                    val mandoobID = (value["mandoobID"] as Long).toInt()
                    if (status == "pending"){
                        if (orderid == orderData.id && mandoobID == SP!!.getInt(Constants.userID)!!){
                            findViewById<LinearLayout>(R.id.linearLayoout).visibility = View.GONE
                            findViewById<Button>(R.id.readyToDeliverBtn).visibility = View.GONE
                        }
                    }else{
                        findViewById<Button>(R.id.readyToDeliverBtn).visibility = View.GONE
                    }
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        })

        if (Constants.dismissChatFromAddOffer){
            Constants.dismissChatFromAddOffer= false
            finish()
        }else{
            if (orderData.status_slug != "pending"){
                getOrderChat()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        NotificationCenter().removeObserver(this,newChatMessage)
        NotificationCenter().removeObserver(this,newOrderOffer)
    }

    override fun onDestroy() {
        super.onDestroy()
        NotificationCenter().removeObserver(this,newChatMessage)
        NotificationCenter().removeObserver(this,newOrderOffer)
    }

    private val newChatMessage = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            getOrderChat()
        }
    }

    private val newOrderOffer = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            runOnUiThread {
                getOrderChat()
            }
        }

    }
}
