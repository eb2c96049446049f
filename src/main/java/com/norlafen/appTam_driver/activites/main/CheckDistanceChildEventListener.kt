package com.norlafen.appTam_driver.activites.main

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.norlafen.appTam_driver.utils.Constants

/**
 * Keeps Constants.ordersDistance, the radius in km within which a driver sees new orders, equal to
 * the value under the database's ordersDistance node.
 */
internal class CheckDistanceChildEventListener : ChildEventListener {

    override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
        setDistance(snapshot)
    }

    override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
        setDistance(snapshot)
    }

    /**
     * The database gives whole numbers as Long and others as Double; a text value is parsed.
     */
    private fun setDistance(snapshot: DataSnapshot) {
        try {
            val value = snapshot.value
            val distance = if (value is Number) value.toDouble() else value.toString().toDoubleOrNull()
            if (distance != null) Constants.ordersDistance = distance
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    override fun onChildRemoved(snapshot: DataSnapshot) {
    }

    override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {
    }

    override fun onCancelled(error: DatabaseError) {
    }
}
