/*
 * Drives BillActivity from the driver's order screen once the order is "received". It checks that
 * an empty price or a lone point is refused, that the total adds the offer's 20 delivery fee, and
 * that a receipt image can be attached. It then checks what is saved on the server and returned in
 * the result. The order screen, given that result, posts an invoice message and moves the order to
 * on_way.
 */
package com.norlafen.appTam_driver.activites.order.bill

import android.app.Activity
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.order.OrderScreens
import com.norlafen.appTam_driver.models.OrderData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class BillActivityTest : OrderScreens() {

    @Test
    fun billWithReceiptIsSavedReturnedAndInvoicedInTheChat() {
        val order = acceptedOrder()
        use(driver)
        // The status is set to "received" before opening the screen, so the action button starts
        // billing.
        api.changeOrderStatus(order.id, "received").blockingFirst()
        val screen = open(order)
        screen.click(R.id.mandoobActionBtn)
        val billing = shadowOf(screen).nextStartedActivityForResult
        val bill = Robolectric.buildActivity(BillActivity::class.java, billing.intent).setup().get()
        // Submitting without a price shows the insertOrderCost toast and keeps the screen open.
        bill.click(R.id.submitBtn)
        assertEquals(bill.getString(R.string.insertOrderCost), ShadowToast.getTextOfLatestToast())
        bill.type(R.id.orderPriceTxt, ".") // a point alone is no price yet
        // With no price, the total is the delivery fee alone: 0 plus 20 gives 20.0. With 50 the
        // same sum gives 70.0.
        assertEquals("${bill.getString(R.string.total)} 20.0 ${bill.getString(R.string.sar)}", bill.text(R.id.totalTxtView))
        bill.click(R.id.submitBtn)
        // A second toast with the same text proves that the lone point was refused too.
        assertEquals(2 to bill.getString(R.string.insertOrderCost), ShadowToast.shownToastCount() to ShadowToast.getTextOfLatestToast())

        bill.click(R.id.recieptImgBtn)
        // The receipt is picked through an activity result, as in the chat image test.
        shadowOf(bill).receiveResult(shadowOf(bill).nextStartedActivityForResult.intent, Activity.RESULT_OK, pickedImage())
        bill.type(R.id.orderPriceTxt, "50")
        assertEquals("${bill.getString(R.string.total)} 70.0 ${bill.getString(R.string.sar)}", bill.text(R.id.totalTxtView))
        bill.click(R.id.submitBtn)
        settle { bill.isFinishing }
        val billed = shadowOf(bill).resultIntent.getSerializableExtra("orderData") as OrderData
        val saved = api.getOrder(order.id).blockingFirst().bill
        // The returned order keeps the status "received", and its total_order_cost is the
        // purchases, 50, not the 70 shown.
        assertEquals("received" to 50.0, billed.status_slug to billed.bill.total_order_cost)
        assertEquals(50.0 to billed.bill.image, saved.total_order_cost to saved.image)
        assertTrue(saved.image.isNotEmpty())

        // Forwarding the bill result makes the order screen post the invoice and advance the
        // order.
        shadowOf(screen).receiveResult(billing.intent, Activity.RESULT_OK, shadowOf(bill).resultIntent)
        settle { screen.chatMessagesList.any { it.total != null } && screen.orderData.status_slug == "on_way" }
        val invoice = screen.chatMessagesList.single { it.total != null }
        // The invoice keeps purchases and delivery fees apart (50 and 20) and reuses the saved
        // receipt URL.
        assertEquals(listOf(50.0, 20.0), listOf(invoice.purchases, invoice.deliveryFees))
        assertEquals(saved.image, invoice.image)
    }
}
