package com.norlafen.appTam_driver.utils

import com.google.gson.Gson
import com.norlafen.appTam_driver.MyApplication
import com.norlafen.appTam_driver.models.PlacesModel

import io.reactivex.schedulers.Schedulers

/**
 * The app's two Cloud Firestore writes, kept in the realtime database tree instead:
 * places/<place_id> holds each place seen (as JSON), orderLocations/<orderId>/<key> each position
 * a driver published for an order.
 */
object FirestoreDataBase {

    fun createNewPlaces(places: PlacesModel) {
        val updates = places.results.associate { it.place_id to Gson().toJson(it) }
        RealTimeDataBase.database.child("places").updateChildren(updates)
    }

    /**
     * Keeps the driver's position ({lat, lng, created}) and passes it on through the socket to the
     * order's customer, whose TrackActivity follows it.
     */
    fun addOrderLocation(orderId: Int, location: Map<String, Any>) {
        RealTimeDataBase.database.child("orderLocations").child("$orderId").push().setValue(location)
        val context = MyApplication.applicationContext()
        APIClient.create(context).getOrder(orderId)
            .subscribeOn(Schedulers.io())
            .subscribe({ order ->
                SocketService.sendNewLocation(order.request.id, order.user.id,
                    MyPreferenceManager(context).getInt(Constants.userID), listOf(location["lat"] as Double, location["lng"] as Double))
            }, {})
    }
}
