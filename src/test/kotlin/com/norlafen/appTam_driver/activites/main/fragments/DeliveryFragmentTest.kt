/*
 * Checks the driver's delivery feed inside the main screen. Orders are placed at this test's
 * random spot and the device is fixed there. The list is read through the description text of each
 * laid-out row. Pulling the refresh layout reloads the list. Each wait requires the spinner gone,
 * the list shown and the exact notes before the test goes on.
 */
package com.norlafen.appTam_driver.activites.main.fragments

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.main.MainActivity
import com.norlafen.appTam_driver.activites.main.MainTest
import com.norlafen.appTam_driver.activites.order.OrderChatActivity
import com.norlafen.appTam_driver.models.OrderData
import com.norlafen.appTam_driver.utils.Constants
import com.norlafen.appTam_driver.utils.MyPreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DeliveryFragmentTest : MainTest() {

    /**
     * The delivery fragment's view. The !! and requireView fail the test if the fragment or its
     * view is not there yet.
     */
    private fun MainActivity.feed() = deliveryFragment!!.requireView()

    /** The notes of the rows laid out now (null for a row not laid out yet). */
    private fun RecyclerView.notes() = (0 until count()).map {
        // A row not yet bound gives null, so comparing against listOf("near") keeps failing until
        // every row is laid out.
        findViewHolderForAdapterPosition(it)?.itemView?.findViewById<TextView>(R.id.orderDescription_)?.text?.toString()
    }

    @Test
    fun driverTurnsOrdersOnAndSeesNearbyPendingOnes() {
        val client = signIn("client")
        val near = placeOrder(client, "near")
        // About 28 km away: the server lists it, the feed keeps orders within Constants.ordersDistance.
        placeOrder(client, "far", hereLat + 0.25)
        val driver = signIn("driver")
        fix()
        val feed = startMain().feed()
        val list = feed.findViewById<RecyclerView>(R.id.ordersRecyclerView)
        val spinner = feed.findViewById<View>(R.id.spin_kit)
        // With the notification preference unset, the feed first shows the enable layout. button3
        // inside it turns notifications on.
        waitUntil { feed.findViewById<View>(R.id.enableNotificationLayout).visibility == View.VISIBLE }

        feed.findViewById<Button>(R.id.button3).performClick()
        // The list must hold exactly one row, so the far order is excluded by the feed even though
        // the server returns it.
        waitUntil { spinner.visibility == View.GONE && list.visibility == View.VISIBLE && list.notes() == listOf("near") }
        assertTrue(MyPreferenceManager(app).getBoolean(Constants.notificationEnabled))
        // The server's notifications_status follows the local flag: 1 after turning on here, and 0
        // after turning off below.
        assertEquals(1, apiAs(driver).getUserData(driver.api_token).blockingFirst().data.notifications_status)
        // The driver stands at the pickup.
        assertEquals("0.0 " + app.getString(R.string.km), list.row(0).findViewById<TextView>(R.id.distanceFromDriverToPickupTxt).text)

        // An order placed after the feed loaded shows only once the pull reloads, and it comes
        // after near.
        placeOrder(client, "later")
        feed.findViewById<SwipeRefreshLayout>(R.id.ordersSwipeToRefresh).pull()
        waitUntil { spinner.visibility == View.GONE && list.visibility == View.VISIBLE && list.notes() == listOf("near", "later") }

        // row(0) scrolls to the near order's row and lays it out, so the click opens the chat for
        // that order.
        list.row(0).performClick()
        assertEquals(near.id, (started().of(OrderChatActivity::class.java).getSerializableExtra("orderData") as OrderData).id)

        // notification_btn turns notifications off, and the enable layout comes back.
        feed.findViewById<Button>(R.id.notification_btn).performClick()
        waitUntil { feed.findViewById<View>(R.id.enableNotificationLayout).visibility == View.VISIBLE }
        assertEquals(false, MyPreferenceManager(app).getBoolean(Constants.notificationEnabled))
        assertEquals(0, apiAs(driver).getUserData(driver.api_token).blockingFirst().data.notifications_status)
    }

    @Test
    fun ownActiveOrdersReplaceNearbyPendingOnes() {
        val client = signIn("client")
        placeOrder(client, "pending")
        val taken = placeOrder(client, "taken")
        val driver = signIn("driver")
        take(taken, client, driver)
        // Setting the flag before startMain skips the enable layout, so the feed loads at once.
        MyPreferenceManager(app).putBoolean(Constants.notificationEnabled, true)
        fix()
        val feed = startMain().feed()
        val list = feed.findViewById<RecyclerView>(R.id.ordersRecyclerView)
        val spinner = feed.findViewById<View>(R.id.spin_kit)
        // Only the taken order shows, even though the pending one is nearby.
        waitUntil { spinner.visibility == View.GONE && list.visibility == View.VISIBLE && list.notes() == listOf("taken") }

        // Once delivered it leaves the feed, and the pending order nearby shows again.
        advance(taken, driver, "delivered")
        feed.findViewById<SwipeRefreshLayout>(R.id.ordersSwipeToRefresh).pull()
        waitUntil { spinner.visibility == View.GONE && list.visibility == View.VISIBLE && list.count() == 1 && list.notes() == listOf("pending") }
    }
}
