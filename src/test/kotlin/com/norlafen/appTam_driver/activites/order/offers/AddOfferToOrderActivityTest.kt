/*
 * Tests AddOfferToOrderActivity, the driver's offer form. It is opened from the order screen's
 * readyToDeliverBtn or built directly with the order as the extra "orderData". Each test loads
 * Constants.aboutData first, as MainActivity would. The form also needs a location fix, which sets
 * its distance. The tests check that a price too high is refused, that a valid offer is stored on
 * the server and in the database before the screen closes, and that the screen stays open without
 * a fix or when the server refuses.
 */
package com.norlafen.appTam_driver.activites.order.offers

import android.content.Intent
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.order.OrderScreens
import com.norlafen.appTam_driver.models.OrderData
import com.norlafen.appTam_driver.utils.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class AddOfferToOrderActivityTest : OrderScreens() {

    @Test
    fun driverOffersAPriceWithinTheBoundsAndTheScreensClose() {
        val order = newOrder()
        driver = signIn("driver")
        Constants.aboutData = api.getAbout().blockingFirst().data // as MainActivity loads it at start
        // The location is set before the chat opens, so the offer screen gets a fix. A distance
        // above zero marks that fix.
        setLocation(24.71, 46.68)
        val chat = open(order)
        chat.click(R.id.readyToDeliverBtn)
        val screen = Robolectric.buildActivity(AddOfferToOrderActivity::class.java, shadowOf(chat).nextStartedActivity).setup().get()
        settle { screen.distance > 0f }

        // 1000 is refused with the lessSAR message formatted with 100, and the screen stays open.
        screen.type(R.id.deliveryTxt, "1000")
        screen.click(R.id.sendBtn)
        assertEquals(screen.getString(R.string.lessSAR, "100"), ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
        screen.type(R.id.deliveryTxt, "20")
        screen.click(R.id.sendBtn)
        settle { screen.isFinishing }
        // A price of 20 is accepted; the screen finishes and confirms with the offerSended toast.
        assertEquals(screen.getString(R.string.offerSended), ShadowToast.getTextOfLatestToast())

        val sent = api.getOrderOffers(order.id, driver.api_token).blockingFirst().data.single()
        // The stored distance is rounded to one decimal, for example 0.63 times 10 is 6.3, which
        // rounds to 6 and gives 0.6.
        assertEquals(20.0 to 0.6, sent.price to Math.round(sent.distance * 10) / 10.0)
        // The database records the offer under client, order and driver with the status "pending".
        assertEquals("pending", (db("orderOffers/${client.id}/${order.id}/${driver.id}") as Map<*, *>)["status"])
    }

    /** The offer screen as the order screen's readyToDeliverBtn opens it, for a driver with the bounds loaded. */
    private fun offerScreen(order: OrderData): AddOfferToOrderActivity {
        driver = signIn("driver")
        Constants.aboutData = api.getAbout().blockingFirst().data
        // The screen is built straight from an intent carrying the order, without going through
        // the chat screen.
        return Robolectric.buildActivity(AddOfferToOrderActivity::class.java,
            Intent(app, AddOfferToOrderActivity::class.java).putExtra("orderData", order)).setup().get()
    }

    @Test
    fun withoutAFixOrAPriceNothingIsSentAndTheScreenStays() {
        val order = newOrder()
        val screen = offerScreen(order) // location permission not granted: no fix
        // The lone point and then 20 are both submitted. Without a fix, the last toast is
        // locationSettings.
        screen.type(R.id.deliveryTxt, ".")
        screen.click(R.id.sendBtn)
        screen.type(R.id.deliveryTxt, "20")
        screen.click(R.id.sendBtn)
        assertEquals(screen.getString(R.string.locationSettings), ShadowToast.getTextOfLatestToast())
        // One idle step gives any pending send a chance to land before the server is checked.
        settle { true }
        assertFalse(screen.isFinishing)
        // The server holds no offer for the order.
        assertEquals(0, api.getOrderOffers(order.id, driver.api_token).blockingFirst().data.size)
    }

    @Test
    fun anOfferTheServerRefusesShowsTheFailureAndTheScreenStays() {
        val order = newOrder()
        setLocation(24.71, 46.68)
        val screen = offerScreen(order)
        settle { screen.distance > 0f }
        use(client)
        // The client cancels the order after the screen has its fix, so the server refuses the
        // driver's offer.
        api.cancelOrder(order.id, client.api_token).blockingFirst()
        use(driver)
        screen.type(R.id.deliveryTxt, "20")
        screen.click(R.id.sendBtn)
        // Exactly one toast appears, the refusal, and the screen stays open.
        settle { ShadowToast.shownToastCount() == 1 }
        assertFalse(screen.isFinishing)
    }
}
