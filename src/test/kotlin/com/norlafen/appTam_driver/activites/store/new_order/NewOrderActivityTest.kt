/*
 * Runs the whole new-order flow. Three products are added on the store page, and the order screen
 * is built from the Intent the order button starts. One product is then deleted and another's
 * quantity raised. A delivery time, a coupon from AddCouponActivity, a note and card payment are
 * set. Placing the order must start OrderChatActivity, and the test checks each choice in the
 * OrderData read back from that Intent's serialized extra.
 */
package com.norlafen.appTam_driver.activites.store.new_order

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import com.norlafen.appTam_driver.AppTest
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.coupon.AddCouponActivity
import com.norlafen.appTam_driver.activites.main.fragments.row
import com.norlafen.appTam_driver.activites.main.fragments.started
import com.norlafen.appTam_driver.activites.main.fragments.text
import com.norlafen.appTam_driver.activites.main.fragments.texts
import com.norlafen.appTam_driver.activites.order.OrderChatActivity
import com.norlafen.appTam_driver.activites.store.openPalmRestaurant
import com.norlafen.appTam_driver.activites.store.tapProduct
import com.norlafen.appTam_driver.models.OrderData
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class NewOrderActivityTest : AppTest() {

    @Test
    fun orderOfTheChosenProductsWithTimeCouponNoteAndPaymentOpensTheOrderScreen() {
        val store = openPalmRestaurant()
        // Each pair is a menu section index and a product index within that section.
        for ((list, product) in listOf(0 to 0, 0 to 1, 1 to 0)) { // Shish tawook, Kebab, Tabbouleh
            store.tapProduct(list, product)
            store.findViewById<Button>(R.id.addProductBtn).performClick()
        }
        val order = Robolectric.buildActivity(NewOrderActivity::class.java,
            store.started { store.findViewById<Button>(R.id.orderBtn).performClick() }).setup().visible().get()
        val products = order.findViewById<RecyclerView>(R.id.productsRecyclerView)
        assertEquals(listOf("Shish tawook", "Kebab", "Tabbouleh"), products.texts(R.id.productNameTxt))
        products.row(1).findViewById<View>(R.id.deleteProductBtn).performClick()
        // After deleting row 1 (Kebab), row 0 is Shish tawook, and raising its quantity gives the
        // later quantities 2 and 1.
        products.row(0).findViewById<View>(R.id.addQuantityBtn).performClick()
        assertEquals(listOf("Shish tawook", "Tabbouleh"), products.texts(R.id.productNameTxt))

        val times = order.findViewById<Spinner>(R.id.timeSpinner)
        waitUntil { times.adapter != null }
        // Selection 1 is expected to become delivery_time id 2 in the created order.
        times.setSelection(1)
        val couponIntent = order.started { order.findViewById<View>(R.id.couponBtn).performClick() }
        val coupon = Robolectric.buildActivity(AddCouponActivity::class.java, couponIntent).setup().visible().get()
        coupon.findViewById<EditText>(R.id.couponTxt).setText("WELCOME10")
        coupon.findViewById<View>(R.id.submitCoupon).performClick()
        waitUntil { coupon.isFinishing }
        // The coupon screen's result is handed to the order screen by hand, with the request
        // Intent that started it.
        shadowOf(order).receiveResult(couponIntent, shadowOf(coupon).resultCode, shadowOf(coupon).resultIntent)
        assertEquals("Welcome discount", order.text(R.id.couponTxt))
        order.findViewById<EditText>(R.id.orderNoteTxt).setText("Ring twice")
        order.findViewById<RadioButton>(R.id.cardsRadio).isChecked = true

        // Clearing the intents started so far, including the coupon screen's, makes the next one
        // peeked the chat screen.
        shadowOf(order).clearNextStartedActivities()
        order.findViewById<View>(R.id.orderBtn).performClick()
        // The test waits because the chat screen starts only after the order is created on the
        // server.
        waitUntil { shadowOf(order).peekNextStartedActivity() != null }
        val chat = shadowOf(order).nextStartedActivity
        assertEquals(OrderChatActivity::class.java.name, chat.component!!.className)
        val created = chat.getSerializableExtra("orderData") as OrderData
        assertEquals(listOf("product", "cards", "WELCOME10", "Ring twice", "Palm Restaurant"),
            listOf(created.type, created.payment_type, created.coupon_code, created.order_note, created.store_name))
        assertEquals(listOf(1, 2), listOf(created.store_id, created.delivery_time.id))
        assertEquals(listOf(2, 1), created.details.map { it.quantity })
        // 24.726 is the latitude openPalmRestaurant opens the store at; no delivery point is
        // picked in this test.
        assertEquals(24.726, created.delivering_lat, 1e-9)
    }
}
