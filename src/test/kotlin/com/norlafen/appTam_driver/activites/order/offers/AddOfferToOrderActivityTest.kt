package com.norlafen.appTam_driver.activites.order.offers

import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.order.OrderScreens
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
        setLocation(24.71, 46.68)
        val chat = open(order)
        chat.click(R.id.readyToDeliverBtn)
        val screen = Robolectric.buildActivity(AddOfferToOrderActivity::class.java, shadowOf(chat).nextStartedActivity).setup().get()
        settle { screen.distance > 0f }

        screen.type(R.id.deliveryTxt, "1000")
        screen.click(R.id.sendBtn)
        assertEquals(screen.getString(R.string.lessSAR, "100"), ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
        screen.type(R.id.deliveryTxt, "20")
        screen.click(R.id.sendBtn)
        settle { screen.isFinishing }
        assertEquals(screen.getString(R.string.offerSended), ShadowToast.getTextOfLatestToast())

        val sent = api.getOrderOffers(order.id, driver.api_token).blockingFirst().data.single()
        assertEquals(20.0 to 0.6, sent.price to Math.round(sent.distance * 10) / 10.0)
        assertEquals("pending", (db("orderOffers/${client.id}/${order.id}/${driver.id}") as Map<*, *>)["status"])
    }
}
