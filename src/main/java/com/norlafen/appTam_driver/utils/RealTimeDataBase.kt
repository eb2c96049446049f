package com.norlafen.appTam_driver.utils

import android.content.Context
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.norlafen.appTam_driver.MyApplication

import java.util.Date

/**
 * What the app writes to the realtime database, beside the screens that listen to it:
 * - chat/<userId>/<orderId>/msgs/<key>: {created, msg, sender, to, img?, purchases?, tax?, deliveryFees?, total?}
 * - orders/<orderId>: {client, status, date, salesMan, offers/<offerId>: status}
 * - ordersRate/<userId>/<orderId>: {orderid, rate ("" until rated), storeID?}
 * - orderOffers/<clientId>/<orderId>/<driverId>: {orderid, mandoobID, userID, status, active}
 * - offers/<driverId>/<orderId>: {orderid, status}, the driver's view of its offers
 * - usersToMandoobs/<userId>/sendRequest: true once the user asked to become a driver
 */
object RealTimeDataBase {

    /** The root of the database. */
    val database: DatabaseReference @JvmName("root") get() = FirebaseDatabase.getInstance().reference

    fun getDatabase() = database

    /** The current user, for the calls that are not handed it. */
    private fun userId() = MyPreferenceManager(MyApplication.applicationContext()).getInt(Constants.userID)

    fun createNewMsg(userId: Int, orderId: Int, msg: Map<String, Any?>) {
        database.child("chat").child("$userId").child("$orderId").child("msgs").push().setValue(msg)
    }

    fun createNewOrder(orderId: Int, userId: Int) {
        database.child("orders").child("$orderId").updateChildren(
            mapOf("client" to userId, "status" to "pending", "date" to Date().asString_()))
    }

    fun updateOrderStatus(orderId: Int, status: String) {
        database.child("orders").child("$orderId").child("status").setValue(status)
    }

    fun updateOrderSalesMan(orderId: Int, salesManId: Int) {
        database.child("orders").child("$orderId").child("salesMan").setValue(salesManId)
    }

    /** An empty rate marks the order as still to be rated. */
    fun createOrderRate(userId: Int, orderId: Int, storeId: Int?, rate: String = "") {
        database.child("ordersRate").child("$userId").child("$orderId")
            .setValue(mapOf("orderid" to orderId, "rate" to rate, "storeID" to storeId))
    }

    fun createNewOrderOffer(orderId: Int, driverId: Int, clientId: Int) {
        database.child("orderOffers").child("$clientId").child("$orderId").child("$driverId").setValue(
            mapOf("orderid" to orderId, "mandoobID" to driverId, "userID" to clientId, "status" to "pending", "active" to true))
    }

    /** The client has seen the offer: it stops announcing itself. */
    fun updateNewOrderOffer(orderId: Int, driverId: Int, clientId: Int) {
        database.child("orderOffers").child("$clientId").child("$orderId").child("$driverId").child("active").setValue(false)
    }

    fun createOrderOffer(orderId: Int, salesManId: Int) {
        database.child("offers").child("$salesManId").child("$orderId")
            .updateChildren(mapOf("orderid" to orderId, "status" to "pending"))
    }

    fun updateOrderOffers(orderId: Int, offerId: Int, status: String) {
        database.child("orders").child("$orderId").child("offers").child("$offerId").setValue(status)
    }

    fun updateOrderOffer(offerId: Int, salesManId: Int, status: String) {
        database.child("offers").child("$salesManId").child("requests").child("$offerId").setValue(status)
    }

    fun updateOrderOffer_(orderId: Int, salesManId: Int, status: String) {
        database.child("offers").child("$salesManId").child("$orderId").child("status").setValue(status)
    }

    fun acceptOrderOffer(orderId: Int, salesManId: Int) = setOfferStatus(orderId, salesManId, "accepted")

    fun rejectOrderOffer(orderId: Int, salesManId: Int) = setOfferStatus(orderId, salesManId, "Reject")

    private fun setOfferStatus(orderId: Int, salesManId: Int, status: String) {
        database.child("orderOffers").child("${userId()}").child("$orderId").child("$salesManId")
            .updateChildren(mapOf("status" to status, "active" to false))
    }

    fun removeOrderOffer(orderId: Int, salesManId: Int, userId: Int) {
        database.child("orderOffers").child("$userId").child("$orderId").child("$salesManId").removeValue()
    }

    fun addUserToMandoobsRequest(userId: Int) {
        database.child("usersToMandoobs").child("$userId").child("sendRequest").setValue(true)
    }

    /** Shows the order's picture (its img entry) in the view, once read. */
    fun getOrderData(context: Context, orderId: Int, image: ImageView) {
        database.child("orders").child("$orderId").child("img").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val img = snapshot.value as? String ?: return
                Glide.with(context).load(img).into(image)
            }

            override fun onCancelled(error: DatabaseError) {
            }
        })
    }
}
