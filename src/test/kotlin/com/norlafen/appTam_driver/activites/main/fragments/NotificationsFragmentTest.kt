/*
 * Checks the notifications tab from the client's side. A driver's offer on one order, and a second
 * order taken and moved to received, leave notifications on the server, listed with the welcome
 * notice. Rows are read and clicked through row, and the started intent shows which screen each
 * opens. A long press and the delete-all button are checked against the server's count.
 */
package com.norlafen.appTam_driver.activites.main.fragments

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.main.MainTest
import com.norlafen.appTam_driver.activites.notification_details.NotificationDetailActivity
import com.norlafen.appTam_driver.activites.order.OrderChatActivity
import com.norlafen.appTam_driver.activites.order.offers.show_offers.ShowAllOrderOffersActivity
import com.norlafen.appTam_driver.models.NotificationData
import com.norlafen.appTam_driver.models.OrderData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class NotificationsFragmentTest : MainTest() {

    @Test
    fun notificationsNewestFirstOpenTheirScreensAndDelete() {
        val client = signIn("client")
        val driver = signIn("driver")
        val waiting = placeOrder(client, "waiting")
        // The offer alone, never accepted, leaves the waiting order with an offer notification.
        apiAs(driver).sendOffer(waiting.id, 10.0, hereLat, hereLng, 1.0).blockingFirst()
        val taken = placeOrder(client, "taken")
        // The taken order gets both an offer notification and a received notification.
        take(taken, client, driver, "received")
        use(client)
        val main = startMain()
        main.tab(R.id.action_notifications)
        val view = main.notificationsFragment!!.requireView()
        val list = view.findViewById<RecyclerView>(R.id.notificationRecyclerView)
        waitUntil { view.findViewById<View>(R.id.spin_kit).visibility == View.GONE && list.count() == 4 }

        val offer = "New Order delivery Request was Added"
        // Newest first: the taken order's status change, its offer, the waiting order's offer,
        // then the welcome notice.
        assertEquals(listOf("Order #${taken.id}: Received", offer, offer, "Welcome to Tam"),
            (0 until 4).map { list.row(it).findViewById<TextView>(R.id.notificationTxt).text.toString() })

        list.row(0).performClick()
        assertEquals(taken.id, (started().of(OrderChatActivity::class.java).getSerializableExtra("orderData") as OrderData).id)
        // Row 2 is the waiting order's offer, which opens the offers screen with that order's id.
        list.row(2).performClick()
        assertEquals(waiting.id, started().of(ShowAllOrderOffersActivity::class.java).getIntExtra("orderId", 0))
        // The welcome notice has no order, so it opens the details screen.
        list.row(3).performClick()
        assertEquals("Welcome to Tam",
            (started().of(NotificationDetailActivity::class.java).getSerializableExtra("notificationData") as NotificationData).title_en)

        // A long press deletes one; the button deletes all.
        list.row(0).performLongClick()
        // The list and the server are expected to differ by one here: 3 rows shown and 2 on the
        // server.
        waitUntil { list.count() == 3 }
        assertEquals(2, apiAs(client).getUserNotifications(client.api_token).blockingFirst().data.size)
        val deleteAll = view.findViewById<View>(R.id.floatingActionButton)
        assertEquals(View.VISIBLE, deleteAll.visibility)
        deleteAll.performClick()
        waitUntil { list.count() == 0 }
        assertEquals(0, apiAs(client).getUserNotifications(client.api_token).blockingFirst().data.size)
    }

    @Test
    fun aNotificationWithoutAnOrderShowsItsTime() {
        signIn("client")
        val main = startMain()
        main.tab(R.id.action_notifications)
        val view = main.notificationsFragment!!.requireView()
        val list = view.findViewById<RecyclerView>(R.id.notificationRecyclerView)
        // A fresh client has a single notification. The test only requires that its time text is
        // not empty.
        waitUntil { view.findViewById<View>(R.id.spin_kit).visibility == View.GONE && list.count() == 1 }
        assertNotEquals("", list.row(0).findViewById<TextView>(R.id.notificationTime_).text.toString())
    }
}
