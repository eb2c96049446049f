/*
 * Turns each chat child added under the watched database node into a Message, appends it to the
 * activity's chat list and keeps the RecyclerView in step. onChildAdded parses the raw map, picks
 * the sender from the order's user or provider, converts the price fields to Double, derives an id
 * from the last listed message, skips duplicates, notifies the adapter and snaps to the end. The
 * first call also builds the ChatAdapter, whose button handler opens map navigation or a
 * full-screen image. The other callbacks do nothing.
 */
package com.norlafen.appTam_driver.activites.order

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.adapters.ChatAdapter
import com.norlafen.appTam_driver.models.Message
import com.norlafen.appTam_driver.models.User__
import com.norlafen.appTam_driver.utils.asDate_
import com.norlafen.appTam_driver.utils.asDisplayString

import jp.wasabeef.glide.transformations.BlurTransformation

internal class ChatChildEventListener(private val activity: OrderChatActivity) : ChildEventListener {
    override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
        print(snapshot)
        // A snapshot value that is not a map throws here, and sender and to are forced with !!, so
        // a message missing either one also throws.
        val mapChat: HashMap<String, Any?> = snapshot.value as HashMap<String, Any?>
        val msg: String? = if (mapChat["msg"] != null) mapChat["msg"] as String else null
        val sender = (mapChat["sender"] as Long?)!!.toInt()
        val to = (mapChat["to"] as Long?)!!.toInt()
        val created = mapChat["created"] as String
        val img: String? = if (mapChat["img"] != null) mapChat["img"] as String else null
        // A sender equal to the order's user id is shown as that user, and any other sender is
        // shown as the provider. If reading the provider throws, a placeholder with the sender's
        // id, empty strings and zero rate is used.
        val senderUser: User__ = if (activity.orderData.user.id == sender) User__(
            0.0,
            activity.orderData.user.id,
            activity.orderData.user.image,
            activity.orderData.user.name,
            activity.orderData.user.phone,
            activity.orderData.user.rate
        ) else try {
            User__(
                0.0,
                activity.orderData.provider.id,
                activity.orderData.provider.image,
                activity.orderData.provider.name,
                activity.orderData.provider.phone,
                activity.orderData.provider.rate
            )
        } catch (e: Exception) {
            User__(0.0, sender, "", "", "", 0.0)
        }
        var purchases: Double? = null
        var tax: Double? = null
        var deliveryFees: Double? = null
        var total: Double? = null
        // Whole numbers come back as Long and fractional ones as Double, so both become Double:
        // purchases 12 gives 12.0, and tax 1.5 stays 1.5. Any other type gives null. All four
        // fields are read only when purchases is present; otherwise they all stay null.
        if (mapChat["purchases"] != null) {
            purchases =
                if (mapChat["purchases"] is Long) (mapChat["purchases"] as Long).toDouble() else if (mapChat["purchases"] is Double) mapChat["purchases"] as Double else null
            tax =
                if (mapChat["tax"] is Long) (mapChat["tax"] as Long).toDouble() else if (mapChat["tax"] is Double) mapChat["tax"] as Double else null
            deliveryFees =
                if (mapChat["deliveryFees"] is Long) (mapChat["deliveryFees"] as Long).toDouble() else if (mapChat["deliveryFees"] is Double) mapChat["deliveryFees"] as Double else null
            total =
                if (mapChat["total"] is Long) (mapChat["total"] as Long).toDouble() else if (mapChat["total"] is Double) mapChat["total"] as Double else null
        } else {
            total = purchases
            deliveryFees = total
            tax = deliveryFees
            purchases = tax
        }
        // If the created string cannot be parsed or formatted, the date stays empty.
        var date = ""
        try {
            date = asDisplayString(asDate_(created))
        } catch (e: Exception) {
            print(e.localizedMessage)
        }
        // The new id is one past the last listed message's id, or 1 for an empty list. Example:
        // three messages with a last id of 7 give lastIndex 2, id 8 and an insert at position 3.
        var lastId = 0
        var lastIndex = 0
        if (activity.chatMessagesList.size > 0) {
            lastIndex = activity.chatMessagesList.size - 1
            lastId = activity.chatMessagesList[lastIndex].id + 1
        } else {
            lastId += 1
        }
        val newMessage = Message(
            lastId,
            date,
            img,
            0.0,
            0.0,
            msg,
            senderUser,
            purchases,
            tax,
            deliveryFees,
            total
        )

        // checking if we already have this message
        var alreadyListed = false
        // A message whose user, text and date all equal those of a listed one is not added again.
        // The id plays no part in this check, because a fresh id is made on every call.
        for (listed in activity.chatMessagesList) {
            if (newMessage.user == listed.user &&
                newMessage.message == listed.message &&
                newMessage.date == listed.date
            ) {
                alreadyListed = true
            }
        }
        if (!alreadyListed) {
            activity.chatMessagesList.add(newMessage)
            // If the targeted insert notification throws, the whole list is refreshed instead.
            // Either way, the view then snaps to the last item.
            try {
                activity.findViewById<RecyclerView>(R.id.chatRecyclerView).adapter?.notifyItemInserted(
                    lastIndex + 1
                )
                with(activity) {
                    activity.findViewById<RecyclerView>(R.id.chatRecyclerView).smoothSnapToPosition(
                        activity.chatMessagesList.size - 1
                    )
                }
            } catch (e: Exception) {
                activity.findViewById<RecyclerView>(R.id.chatRecyclerView).adapter?.notifyDataSetChanged()
                with(activity) {
                    activity.findViewById<RecyclerView>(R.id.chatRecyclerView).smoothSnapToPosition(
                        activity.chatMessagesList.size - 1
                    )
                }
            }
        }

        // The adapter is built only when none is set, over activity.chatMessagesList. Later calls
        // reach it through the notifications above.
        if (activity.findViewById<RecyclerView>(R.id.chatRecyclerView).adapter == null) {
            val adapter = ChatAdapter(
                activity.chatMessagesList, activity.applicationContext, activity.orderData,
                object : ChatAdapter.ChatAdapterClickListener {
                    override fun onBtnClick(position: Int) {
                        val chatObj = activity.chatMessagesList[position]
                        // Only messages that carry both an image and a text react to a tap, and
                        // the text decides the action.
                        if (chatObj.image != null && chatObj.message != null) {
                            // Texts in this group lead to navigation toward the order's client
                            // coordinates.
                            if (chatObj.message == "Pickup Location" ||
                                chatObj.message == "موقع العميل" ||
                                chatObj.message == "الموقع" ||
                                chatObj.message == "Tam_"
                            ) {
                                // Navigation starts only when the activity reports Google Maps
                                // installed; otherwise the tap does nothing. The google.navigation
                                // URI with mode=d asks Maps for driving directions.
                                if (activity.isGoogleMapsInstalled()) {
                                    val latitude: String = activity.orderData.client_lat.toString()
                                    val longitude: String = activity.orderData.client_lng.toString()
                                    val gmmIntentUri = Uri.parse("google.navigation:q=$latitude,$longitude&mode=d")
                                    val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                                    mapIntent.setPackage("com.google.android.apps.maps")
                                    activity.startActivity(mapIntent)
                                }
                            } else if (chatObj.message == "Delivery Location" ||
                                chatObj.message.contains("تحديد الوجهة") ||
                                chatObj.message == "موقع التسليم" ||
                                chatObj.message == "موقع التوصيل" ||
                                chatObj.message == "Tam"
                            ) {
                                // This is the second group of texts, where one entry matches by
                                // containment rather than equality. Navigation here targets the
                                // delivering coordinates.
                                if (activity.isGoogleMapsInstalled()) {
                                    val latitude: String = activity.orderData.delivering_lat.toString()
                                    val longitude: String = activity.orderData.delivering_lng.toString()
                                    val gmmIntentUri = Uri.parse("google.navigation:q=$latitude,$longitude&mode=d")
                                    val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                                    mapIntent.setPackage("com.google.android.apps.maps")
                                    activity.startActivity(mapIntent)
                                }
                            } else {
                                // Any other text opens the image full screen. The image loads as
                                // is into fullImg, and center-cropped with a blur of radius 50
                                // into fullImgBlur.
                                Glide.with(activity.applicationContext).setDefaultRequestOptions(activity.requestOptions)
                                    .load(chatObj.image)
                                    .into(activity.findViewById<ImageView>(R.id.fullImg))
                                Glide.with(activity.applicationContext).setDefaultRequestOptions(activity.requestOptions)
                                    .load(chatObj.image)
                                    .transform(CenterCrop(), BlurTransformation(50))
                                    .into(activity.findViewById<ImageView>(R.id.fullImgBlur))
                                val fullScreenLayout =
                                    activity.findViewById<ConstraintLayout>(R.id.fullScreenLayout)
                                fullScreenLayout.visibility = View.VISIBLE
                            }
                        }
                    }
                })
            activity.findViewById<RecyclerView>(R.id.chatRecyclerView).adapter = adapter
        }
    }

    override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}
    override fun onChildRemoved(snapshot: DataSnapshot) {}
    override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
    override fun onCancelled(error: DatabaseError) {}
}
