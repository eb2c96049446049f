package com.norlafen.appTam_driver.activites.order

import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.EditText
import android.widget.ImageView
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.classes.BaseActivity
import com.norlafen.appTam_driver.models.OrderData
import com.norlafen.appTam_driver.utils.Constants
import com.norlafen.appTam_driver.utils.asString_
import com.norlafen.appTam_driver.utils.RealTimeDataBase
import java.util.Date
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * orderData is lateinit, so it must be set before listenToDataBaseChanges or uploadImage runs, or
 * reading it throws UninitializedPropertyAccessException.
 */
class OrderChatActivity : BaseActivity(), GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    lateinit var orderData: OrderData

    var storage: FirebaseStorage? = null
    private var storageRef: StorageReference? = null

    /**
     * Two listeners are attached to the same orders/<id> node, so one status change can reach both
     * the child and the value callbacks.
     */
    private fun listenToDataBaseChanges(){

        FirebaseDatabase.getInstance().reference.child("orders").child("${orderData.id}").addChildEventListener(object : ChildEventListener {


            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                if(dataSnapshot.hasChild("status")) {
                    // The string template turns a null value into "null", so these comparisons
                    // never throw.
                    if (("${dataSnapshot.value}" == "accepted") || ("${dataSnapshot.value}" == "on_progress")) {
                        chatMessagesList = ArrayList()
                        listenForNewMessages()
                        findViewById<EditText>(R.id.msgTxt).isEnabled = false
                        if (orderData.bill == null)
                            getOrderData_2()
                    }
                    orderData.status_slug = "${dataSnapshot.value}"
                    orderStatus()
                }
            }

            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {}

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

            override fun onCancelled(databaseError: DatabaseError) {}


        })
        FirebaseDatabase.getInstance().reference.child("orders").child("${orderData.id}").addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if(dataSnapshot.hasChild("status")) {
                    if("${dataSnapshot.child("status").value}" == "accepted") {

                        orderData.status_slug = "${dataSnapshot.child("status").value}"

                        if (("${dataSnapshot.child("status").value}" == "on_progress") ||
                            ("${dataSnapshot.child("status").value}" == "accepted")
                        ) {
                            listenForNewMessages()
                            findViewById<EditText>(R.id.msgTxt).isEnabled = false
                            getOrderData_2()
                            orderData.status_slug = "${dataSnapshot.child("status").value}"
                            orderStatus()

                        }

                        if (orderData.bill == null)
                            getOrderData_2()

                        if (orderData.status_slug != "send" && orderData.status_slug != "waiting" && orderData.status_slug != "pending") {
                            orderStatus()
                        }
                    }

                    // A "pending" status never overwrites status_slug, so the last known status is
                    // kept.
                    if("${dataSnapshot.child("status").value}" != "pending") {
                        orderData.status_slug = "${dataSnapshot.child("status").value}"
                    }


                    // orderStatus is not called while the order is still pending.
                    if(orderData.status_slug != "pending") {
                        orderStatus()
                    }

                }
            }

            override fun onCancelled(error: DatabaseError) {

            }
        })

        RealTimeDataBase.getOrderData(this.applicationContext,orderData.id, findViewById<ImageView>(R.id.storeImg))
        RealTimeDataBase.getOrderData(this.applicationContext,orderData.id, findViewById<ImageView>(R.id.storeImg))

    }

    private fun uploadImage(fileUri: Uri)
    {
        // The bitmap is decoded here, on the calling thread, before the upload starts.
        // decodeStream returns null if the stream cannot be decoded.
        val getImg = BitmapFactory.decodeStream(contentResolver.openInputStream(fileUri))
        val upload: HashMap<String, Any?> = HashMap()
        // The text is read when the method is called, so later edits do not change the sent
        // message.
        val nameString: String = findViewById<EditText>(R.id.msgTxt).text.toString()

        // If the Uri has no last path segment, ref is null and nothing is uploaded or sent.
        // storageRef must be set, or !! throws.
        val ref = fileUri.lastPathSegment?.let { storageRef!!.child(it) }
        // A failed upload is retried with the same file
        ref?.putFile(fileUri)?.addOnFailureListener {
            uploadImage(fileUri)
        }?.addOnSuccessListener { snapshot ->
            val urlTask = snapshot.storage.downloadUrl
            // downloadUrl returns a Task that is read only if it has already finished. Otherwise
            // the message has no "img" key.
            if (urlTask.isSuccessful) {
                upload["img"] = urlTask.result.toString()
            }


            // Empty text leaves out "msg", so a message can carry only an image.
            if (nameString.isNotEmpty()) {
                upload["msg"] = nameString
            }

            // Both stay 0 when the order has no provider.
            var fom = 0
            var to = 0
            // Drivers and merchants send to the order's user; other users receive from it
            if(orderData.provider != null) {
                if (getSP()!!.getString(Constants.userType) == "driver" || getSP()!!.getString(Constants.userType) == "merchant") {
                    fom = getSP()!!.getInt(Constants.userID)
                    to = orderData.user.id
                } else {
                    fom = orderData.user.id
                    to = getSP()!!.getInt(Constants.userID)
                }
            }
            upload["created"] = Date().asString_()
            upload["sender"] = fom
            upload["to"] = to

            RealTimeDataBase.createNewMsg(orderData.user.id,orderData.id,upload)



            // The image and text are also sent as multipart fields, "image" (with file name
            // "chatImage") and a plain-text part, apart from the database message.
            val file = MediaType.parse("image/*")
            val body: RequestBody = RequestBody.create(file, Constants.BitMapToString_(getImg))
            val img: MultipartBody.Part = MultipartBody.Part.createFormData("image", "chatImage", body)
            val msgRequest: RequestBody = RequestBody.create(MediaType.parse("text/plain"), nameString)
            Constants.addNewMessage(applicationContext, orderData.id, msgRequest, img)
        }


    }

}
