/*
 * Drives the screen that lists a client's offers on an order, under Robolectric and against the
 * running server. The first test checks that rejecting an offer removes it on screen and on the
 * server. It then checks that accepting the remaining offer finishes the screen, assigns the
 * driver and posts the opening chat messages. The second test checks that a newOffer notification
 * makes the screen refetch its list. Each test creates the order and its offers first and switches
 * to the client with use. It then builds the activity with the orderId extra and polls with settle
 * until the asynchronous loads have landed.
 */
package com.norlafen.appTam_driver.activites.order.offers.show_offers

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.order.OrderScreens
import com.norlafen.appTam_driver.classes.NotificationCenter
import com.norlafen.appTam_driver.classes.NotificationType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric

class ShowAllOrderOffersActivityTest : OrderScreens() {

    @Test
    fun rejectedOfferLeavesTheListAndTheAcceptedOneTakesTheOrder() {
        val order = newOrder()
        offer(order, 25.0)
        // kept is the 20.0 offer, made second; rejecting row 0 is expected to leave only it, so
        // row 0 at that point is the 25.0 offer.
        val kept = offer(order, 20.0)
        use(client)
        val screen = Robolectric.buildActivity(ShowAllOrderOffersActivity::class.java,
            Intent(app, ShowAllOrderOffersActivity::class.java).putExtra("orderId", order.id)).setup().visible().get()
        val offers = screen.findViewById<RecyclerView>(R.id.offersRecyclerView)
        fun firstRow(button: Int) = offers.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(button)
        // Both the two rows and the order itself must be loaded before any tap, because firstRow
        // reads buttons through view holders that exist only once the adapter has its rows.
        settle { offers.adapter?.itemCount == 2 && screen.orderData != null }

        firstRow(R.id.rejectBtn).performClick()
        // The view holder at position 0 is waited for as well, because firstRow dereferences it
        // with !! on the next tap.
        settle { offers.adapter!!.itemCount == 1 && offers.findViewHolderForAdapterPosition(0) != null }
        assertFalse(screen.isFinishing)
        // The server, not only the screen, must have dropped the rejected offer.
        assertEquals(listOf(kept.id), api.getOrderOffers(order.id, client.api_token).blockingFirst().data.map { it.id })

        firstRow(R.id.acceptBtn).performClick()
        settle { screen.isFinishing }
        val accepted = api.getOrder(order.id).blockingFirst()
        // Status and provider are compared as one pair, so a failure shows both values together.
        assertEquals("accepted" to driver.id, accepted.status_slug to accepted.provider.id)
        assertEquals("accepted", db("orders/${order.id}/status"))
        // Accepting is expected to leave three chat messages in this order: the pickup location,
        // the delivery location, then a welcome that names the driver.
        assertEquals(listOf(screen.getString(R.string.pickup_location), screen.getString(R.string.delivery_location),
            screen.getString(R.string.welcomeMsg, driver.name)), messages(order).map { it["msg"] })
    }

    @Test
    fun aNewOfferRefetchShowsTheOffersAsTheServerNowHasThem() {
        val order = newOrder()
        offer(order, 25.0)
        use(client)
        val screen = Robolectric.buildActivity(ShowAllOrderOffersActivity::class.java,
            Intent(app, ShowAllOrderOffersActivity::class.java).putExtra("orderId", order.id)).setup().visible().get()
        settle { screen.orderOffersList.size == 1 }

        use(driver)
        api.sendOffer(order.id, 22.0, 24.71, 46.68, 1.0).blockingFirst() // the driver lowers his price
        use(client)
        NotificationCenter().postNotification(app, NotificationType.newOffer, null) // as the socket passes it on
        // Only 22.0 is expected, so the list is replaced by the server's current answer rather
        // than merged with the 25.0 entry already shown.
        settle { screen.orderOffersList.map { it.price } == listOf(22.0) }
    }
}
