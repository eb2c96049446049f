/*
 * Checks the client's orders tab. The client places orders in several states through MainTest's
 * helpers, then the tab is opened and rows are read one at a time through row, which scrolls each
 * into place. The current and finished tabs are switched through the TabLayout, and a row click is
 * read back from the started intents. A failed load and row reuse while scrolling are tested
 * separately.
 */
package com.norlafen.appTam_driver.activites.main.fragments

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.main.MainTest
import com.norlafen.appTam_driver.activites.order.OrderChatActivity
import com.norlafen.appTam_driver.models.OrderData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MyOrdersFragmentTest : MainTest() {

    @Test
    fun currentAndFinishedTabsNewestFirstAndARowOpensTheOrder() {
        val client = signIn("client")
        val driver = signIn("driver")
        // One order per state, placed in this order. Newest first puts pending before accepted,
        // and canceled before delivered.
        take(placeOrder(client, "delivered"), client, driver, "delivered")
        val canceled = placeOrder(client, "canceled")
        apiAs(client).cancelOrder(canceled.id, client.api_token).blockingFirst()
        take(placeOrder(client, "accepted"), client, driver)
        placeOrder(client, "pending")
        use(client)
        val main = startMain()
        main.tab(R.id.action_orders)
        val view = main.myOrdersFragment!!.requireView()
        val list = view.findViewById<RecyclerView>(R.id.ordersRecyclerView)
        // Reads one text field from every row, scrolling to each so a recycled holder is bound to
        // its own order.
        fun rows(field: Int) = (0 until list.count()).map { list.row(it).findViewById<TextView>(field).text.toString() }
        // Two rows are expected: the current tab holds only the pending and accepted orders.
        waitUntil { list.visibility == View.VISIBLE && list.count() == 2 }

        assertEquals(listOf("pending", "accepted"), rows(R.id.orderDescription))
        // A pending order has no driver, so its row shows the waitingOffers text where the name
        // goes.
        assertEquals(listOf(app.getString(R.string.waitingOffers), driver.name), rows(R.id.driverName))

        // Tab index 1 holds the finished orders. The rows are read right after selecting it, with
        // no wait.
        view.findViewById<TabLayout>(R.id.ordersTabLayout).getTabAt(1)!!.select()
        assertEquals(listOf("canceled", "delivered"), rows(R.id.orderDescription))

        // The first finished row is the canceled order.
        list.row(0).performClick()
        assertEquals(canceled.id, (started().of(OrderChatActivity::class.java).getSerializableExtra("orderData") as OrderData).id)
    }

    @Test
    fun aFailedLoadStopsTheSpinner() {
        val client = signIn("client")
        // The session ended on the server (signed out on another device), so the orders request fails.
        apiAs(client).logoutUser(JsonObject()).blockingFirst()
        val main = startMain()
        main.tab(R.id.action_orders)
        val spinner = main.myOrdersFragment!!.requireView().findViewById<View>(R.id.spin_kit)
        // Only the spinner is checked; the list content is not asserted.
        waitUntil { spinner.visibility == View.GONE }
    }

    @Test
    fun rowsReusedWhileScrollingShowTheirOwnOrdersLook() {
        val client = signIn("client")
        val driver = signIn("driver")
        // Five rounds give five pending and five accepted orders, interleaved, for ten rows.
        repeat(5) {
            placeOrder(client, "pending $it")
            take(placeOrder(client, "accepted $it"), client, driver)
        }
        use(client)
        val main = startMain()
        main.tab(R.id.action_orders)
        val view = main.myOrdersFragment!!.requireView()
        val list = view.findViewById<RecyclerView>(R.id.ordersRecyclerView)
        waitUntil { list.visibility == View.VISIBLE && list.count() == 10 }
        // Goes down the list and back up, so rows come from recycled holders in both directions.
        // Each row must set its look for its own order.
        for (i in (0 until 10) + (9 downTo 0)) {
            val row = list.row(i)
            val pending = row.findViewById<TextView>(R.id.orderDescription).text.startsWith("pending")
            // A pending row hides the driver image; an accepted row shows both the image and the
            // name.
            assertEquals(!pending, row.findViewById<View>(R.id.driverImg).visibility == View.VISIBLE)
            assertTrue(pending || row.findViewById<View>(R.id.driverName).visibility == View.VISIBLE)
            assertEquals(if (pending) 0xFFE65100.toInt() else app.getColor(R.color.greenColor),
                row.findViewById<TextView>(R.id.orderStatus).currentTextColor)
        }
    }
}
