package com.norlafen.appTam_driver.activites.main

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError

/**
 * Watches offers/<userID>, the driver's offers, one child per order. Existing children arrive as
 * added when the listener attaches, so only a change tells the driver something new: the client
 * set the offer's status to "accepted" or "Reject".
 */
internal class CheckOffersChildEventListener(private val activity: MainActivity) : ChildEventListener {

    override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
        try {
            val offer = snapshot.value as? Map<*, *> ?: return
            when (offer["status"]) {
                "accepted" -> activity.userAcceptOffer()
                "Reject" -> activity.userRejectOffer()
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
    }

    override fun onChildRemoved(snapshot: DataSnapshot) {
    }

    override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {
    }

    override fun onCancelled(error: DatabaseError) {
    }
}
