/*
 * OrderScreens is a base for the order screen tests. It creates orders, offers and accepted orders
 * through APIClient and switches the acting user with signIn and use. It also opens
 * OrderChatActivity with the order as an extra and reads the realtime database directly. The
 * client and driver fields are lateinit and are set only by newOrder and offer, so a test must
 * call one of those before it reads them. OrderChatActivityTest then drives the chat screen from
 * both sides: views per role and status, text and image messages, calling and navigation, the
 * driver's status steps through billing, cancelling, payment, and how invoice rows render.
 */
package com.norlafen.appTam_driver.activites.order

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.norlafen.appTam_driver.AppTest
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.order.bill.BillActivity
import com.norlafen.appTam_driver.activites.order.track.TrackActivity
import com.norlafen.appTam_driver.models.NewOfferAddedData
import com.norlafen.appTam_driver.models.OrderData
import com.norlafen.appTam_driver.models.User
import com.norlafen.appTam_driver.utils.APIClient
import com.norlafen.appTam_driver.utils.Constants
import com.norlafen.appTam_driver.utils.RealTimeDataBase
import com.norlafen.appTam_driver.utils.asString_
import com.paytabs.paytabs_sdk.payment.ui.activities.PayTabActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.time.Duration

/** An order's two sides on the replacement server: its client and the driver who offered, acting in turn. */
abstract class OrderScreens : AppTest() {
    /**
     * Both app and api are computed on each access, not stored, so each call builds its client
     * from the current application.
     */
    val app get() = RuntimeEnvironment.getApplication()
    val api get() = APIClient.create(app)
    /**
     * Reading client or driver before newOrder or offer has assigned them throws
     * UninitializedPropertyAccessException.
     */
    lateinit var client: User
    lateinit var driver: User

    /** A new client's order, placed as NewOrderActivity places it: pickup at the store, delivery nearby. */
    fun newOrder(payment: String = "cards"): OrderData {
        // The pickup is 24.7136,46.6753 and the delivery point is 24.7,46.7. The driver's
        // navigation test expects the pickup as the target. .order unwraps the created order from
        // the response.
        client = signIn("client")
        return api.createNewOrder(client.api_token, "general", 24.7136, 46.6753, 24.7, 46.7, 1, payment,
            "Two coffees", "", 1, "Palm Restaurant", null, "").blockingFirst().order
    }

    /** A new driver's offer on the order; the driver stays signed in. */
    fun offer(order: OrderData, price: Double = 20.0): NewOfferAddedData {
        // Signing in the driver makes the driver the acting user. The offer is sent from
        // 24.71,46.68 at the given price.
        driver = signIn("driver")
        return api.sendOffer(order.id, price, 24.71, 46.68, 1.0).blockingFirst().data
    }

    /** An order whose client accepted a driver's offer of 20; the client is signed in. */
    fun acceptedOrder(payment: String = "cards"): OrderData {
        val order = newOrder(payment)
        val offer = offer(order)
        // Control switches back to the client because acceptOrderOffer is called with the client's
        // token.
        use(client)
        api.acceptOrderOffer(offer.id, client.api_token).blockingFirst()
        // The order is fetched again so the result carries the accepted state and not the pending
        // copy made earlier.
        return api.getOrder(order.id).blockingFirst()
    }

    /** Opens the order screen as the order lists do (extra "orderData") and waits until it has loaded the order. */
    fun open(order: OrderData): OrderChatActivity {
        val screen = Robolectric.buildActivity(OrderChatActivity::class.java,
            Intent(app, OrderChatActivity::class.java).putExtra("orderData", order)).setup().get()
        // The test takes a disposed disposable as the end of the screen's order load. A null
        // disposable keeps the wait going.
        settle { screen.disposable?.isDisposed == true }
        return screen
    }

    /** Like waitUntil, also letting delayed main-looper work (the screens' short postDelayed) run. */
    fun settle(condition: () -> Boolean) = waitUntil {
        // Each poll moves the main looper's clock forward by 20 ms, so runnables posted with
        // postDelayed eventually fire while the condition is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        condition()
    }

    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * This checks only the view's own visibility, not its ancestors'. The invoice test uses
     * isShown, which also checks the parents.
     */
    fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /** The value at [path] in the realtime database replacement. */
    fun db(path: String): Any? {
        var value: Any? = null
        var read = false
        // The single-value listener sets value and then read, and waitUntil polls read.
        // onCancelled does nothing, so a cancelled read leaves read false until the wait gives up.
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                value = snapshot.value
                read = true
            }

            override fun onCancelled(error: DatabaseError) {}
        })
        waitUntil { read }
        return value
    }

    /** The order's chat messages in the database, oldest first. */
    @Suppress("UNCHECKED_CAST")
    fun messages(order: OrderData) =
        (db("chat/${order.user.id}/${order.id}/msgs") as Map<String, Map<String, Any?>>).toSortedMap().values.toList()

    @After
    fun resetAppState() {
        // These flags live in statics that outlast the test's app.
        Constants.hasOffer = false
        Constants.showOffers = false
        Constants.dismissChatFromAddOffer = false
        Constants.aboutData = null
    }
}

class OrderChatActivityTest : OrderScreens() {

    @Test
    fun opensTheOrderGivenByAListAndShowsItsDetails() {
        val order = newOrder()
        val screen = open(order)
        assertEquals("Palm Restaurant", screen.text(R.id.storeName_))
        assertEquals("${screen.getString(R.string.orderNumber)} ${order.id}", screen.text(R.id.orderNumber_))
        assertEquals(Constants.getStatus("pending", screen), screen.text(R.id.orderStatus_))
        // The order's description is the first chat entry.
        assertEquals("Two coffees", screen.chatMessagesList[0].message)
        assertTrue(screen.shown(R.id.pendingLayout))
    }

    @Test
    fun viewsFollowTheRoleAndTheStatus() {
        val order = newOrder()
        val offer = offer(order)
        // offer left the driver signed in, so this is the driver's view of a pending order.
        val driverPending = open(order)
        assertTrue(driverPending.shown(R.id.readyToDeliverBtn) && driverPending.shown(R.id.chatLayout))
        assertEquals(client.name, driverPending.text(R.id.textView16))
        // The driver's list holds three entries, the first being the order description.
        assertEquals(listOf("Two coffees", "Tam_", "Tam"), driverPending.chatMessagesList.map { it.message })

        use(client)
        val clientPending = open(order)
        assertTrue(clientPending.shown(R.id.pendingLayout))
        // A client on a pending order sees only the pending layout: no chat, no ready button and
        // no message bar.
        assertFalse(clientPending.shown(R.id.chatLayout) || clientPending.shown(R.id.readyToDeliverBtn) || clientPending.shown(R.id.chatMsgLayout))

        // The offer is accepted directly on the server. Each screen opened afterwards loads the
        // new state, while the earlier screens stay open.
        api.acceptOrderOffer(offer.id, client.api_token).blockingFirst()
        val clientAccepted = open(order)
        assertTrue(clientAccepted.shown(R.id.toolbar_) && clientAccepted.shown(R.id.cancelOrderBtn_) && clientAccepted.shown(R.id.paymentView))
        assertFalse(clientAccepted.shown(R.id.mandoobToolbar_))
        assertEquals(driver.name, clientAccepted.text(R.id.textView16))
        // The offer price is shown as the Double 20.0 followed by the currency string.
        assertEquals("20.0 ${clientAccepted.getString(R.string.sar)}", clientAccepted.text(R.id.textView18))

        use(driver)
        val driverAccepted = open(order)
        assertTrue(driverAccepted.shown(R.id.mandoobToolbar_))
        // The driver's accepted view has neither the ready button nor the payment panel.
        assertFalse(driverAccepted.shown(R.id.readyToDeliverBtn) || driverAccepted.shown(R.id.paymentView))
        assertEquals(client.name, driverAccepted.text(R.id.textView16))
    }

    @Test
    fun messagesSentByOneSideAppearOnTheOther() {
        val order = acceptedOrder()
        use(driver)
        val driverScreen = open(order)
        // Sending with an empty field keeps the button enabled. The database check at the end
        // finds only two messages, so the empty send writes nothing.
        driverScreen.click(R.id.sendBtn)
        assertTrue(driverScreen.findViewById<Button>(R.id.sendBtn).isEnabled)
        driverScreen.type(R.id.msgTxt, "At the store")
        driverScreen.click(R.id.sendBtn)

        use(client)
        val clientScreen = open(order)
        // The client's new screen must receive the driver's message from the database.
        settle { clientScreen.chatMessagesList.any { it.message == "At the store" && it.user.id == driver.id } }
        clientScreen.type(R.id.msgTxt, "Thanks")
        clientScreen.click(R.id.sendBtn)
        // The driver's screen, still open from before, must receive the client's reply live.
        settle { driverScreen.chatMessagesList.any { it.message == "Thanks" && it.user.id == client.id } }
        // The ids are compared as Long because the database returns stored whole numbers as Long.
        assertEquals(listOf(driver.id.toLong() to client.id.toLong(), client.id.toLong() to driver.id.toLong()),
            messages(order).map { it["sender"] to it["to"] })
    }

    @Test
    fun pickedImageIsStoredAndSentAsAMessage() {
        val order = acceptedOrder()
        val screen = open(order)
        screen.click(R.id.selectImgBtn)
        // The captured request keeps its intent, so receiveResult can hand pickedImage() back as
        // if a chooser had answered.
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val picked = pickedImage()
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, picked)
        settle { screen.chatMessagesList.any { it.image != null } }
        val url = screen.chatMessagesList.single { it.image != null }.image!!
        // The image is kept as a local file URL. Its bytes must equal the content behind the
        // picked Uri.
        assertTrue(url.startsWith("file://"))
        assertTrue(app.contentResolver.openInputStream(picked.data!!)!!.readBytes().contentEquals(File(Uri.parse(url).path!!).readBytes()))
        // acceptedOrder leaves the client signed in, so the single image message is addressed to
        // the driver.
        assertEquals(driver.id.toLong(), messages(order).single()["to"])
    }

    @Test
    fun callDialsTheOtherPartyAndTheDriverNavigatesToThePickup() {
        val order = acceptedOrder()
        val clientScreen = open(order)
        clientScreen.click(R.id.callBtn)
        val dial = shadowOf(clientScreen).nextStartedActivity
        // The action and the number are compared as one pair: the client dials the driver's phone.
        assertEquals(Intent.ACTION_DIAL to "tel:${driver.phone}", dial.action to dial.dataString)
        clientScreen.click(R.id.trackBtn)
        assertEquals(TrackActivity::class.java.name, shadowOf(clientScreen).nextStartedActivity.component!!.className)

        use(driver)
        // Installing a package with this name lets the driver's track button find the maps app and
        // target it.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.google.android.apps.maps"
            applicationInfo = ApplicationInfo().apply { packageName = "com.google.android.apps.maps" }
        })
        val driverScreen = open(order)
        driverScreen.click(R.id.callBtn)
        assertEquals("tel:${client.phone}", shadowOf(driverScreen).nextStartedActivity.dataString)
        driverScreen.click(R.id.trackBtn)
        val navigate = shadowOf(driverScreen).nextStartedActivity
        // The navigation target is the order's pickup from newOrder, with mode d.
        assertEquals("google.navigation:q=24.7136,46.6753&mode=d", navigate.dataString)
        assertEquals("com.google.android.apps.maps", navigate.`package`)
    }

    @Test
    fun driverAdvancesTheOrderAndTheCustomerScreenFollows() {
        val order = acceptedOrder()
        val customer = open(order)
        use(driver)
        val screen = open(order)
        // step taps the driver's action button once and waits until the screen's own orderData
        // reaches the next status.
        fun step(status: String) {
            screen.click(R.id.mandoobActionBtn)
            settle { screen.orderData.status_slug == status }
        }
        step("received")
        settle { customer.text(R.id.orderStatus) == Constants.getStatus("received", customer) }
        // Three seconds of delayed main-looper work run on the customer screen before the hidden
        // cancel button is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertFalse(customer.shown(R.id.cancelOrderBtn_))
        // From "received", the action button starts BillActivity for a result instead of changing
        // the status. The test builds that screen itself and forwards its result.
        screen.click(R.id.mandoobActionBtn)
        val billing = shadowOf(screen).nextStartedActivityForResult
        val bill = Robolectric.buildActivity(BillActivity::class.java, billing.intent).setup().get()
        bill.type(R.id.orderPriceTxt, "50")
        bill.click(R.id.submitBtn)
        settle { bill.isFinishing }
        shadowOf(screen).receiveResult(billing.intent, Activity.RESULT_OK, shadowOf(bill).resultIntent)
        // After the bill result, the screen moves the order to on_way without another tap.
        settle { screen.orderData.status_slug == "on_way" }
        step("arrived")
        step("delivered")

        // The final status is checked on the server, in the database and on the customer screen.
        assertEquals("delivered", api.getOrder(order.id).blockingFirst().status_slug)
        assertEquals("delivered", db("orders/${order.id}/status"))
        assertEquals(Constants.getStatus("delivered", customer), customer.text(R.id.orderStatus))
        // Delivery leaves a rating entry for the client with an empty rate.
        assertEquals("", (db("ordersRate/${client.id}/${order.id}") as Map<*, *>)["rate"])
    }

    @Test
    fun confirmedCancelCancelsTheOrder() {
        val order = acceptedOrder()
        val screen = open(order)
        screen.click(R.id.cancelOrderBtn_)
        // Only the confirming button of the dialog cancels the order; the screen then finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle { screen.isFinishing }
        assertEquals("canceled", api.getOrder(order.id).blockingFirst().status_slug)
        assertEquals("canceled", db("orders/${order.id}/status"))
    }

    @Test
    fun payPanelShowsTheTotalAndOnlyAnApprovedPaymentMarksThePaid() {
        val order = acceptedOrder()
        use(driver)
        // The driver's bill of 50 is created through the API, and text comes from AppTest.
        api.createBillForOrder(order.id, driver.api_token, text("50"), null).blockingFirst()
        use(client)
        val screen = open(order)
        assertTrue(screen.shown(R.id.paymentView))
        // The panel's total is the total_order_cost string formatted with the screen's
        // orderAmount.
        assertEquals(screen.getString(R.string.total_order_cost, screen.orderAmount), screen.text(R.id.paymentOrderTotalTxt))

        // pay taps the pay button and checks that pt_amount equals orderAmount. With paid true it
        // returns paidAnswer() as the result. Otherwise it builds PayTabActivity itself and
        // forwards whatever result code and intent that activity set.
        fun pay(paid: Boolean = false) {
            screen.click(R.id.paymentActionBtn)
            val payment = shadowOf(screen).nextStartedActivityForResult
            assertEquals(screen.orderAmount, payment.intent.getDoubleExtra("pt_amount", 0.0), 0.0)
            if (paid) return shadowOf(screen).receiveResult(payment.intent, Activity.RESULT_OK, paidAnswer())
            val payTabs = Robolectric.buildActivity(PayTabActivity::class.java, payment.intent).setup().get()
            shadowOf(screen).receiveResult(payment.intent, shadowOf(payTabs).resultCode, shadowOf(payTabs).resultIntent)
        }
        pay()
        // A condition that is already true makes settle idle for one 20 ms step only.
        settle { true }
        // The result from PayTabActivity alone does not mark the order paid, and the panel stays
        // visible.
        assertFalse(api.getOrder(order.id).blockingFirst().paid)
        assertTrue(screen.shown(R.id.paymentView))

        pay(paid = true)
        // The server is polled until the approved answer has marked the order paid.
        settle { api.getOrder(order.id).blockingFirst().paid }
        assertFalse(screen.shown(R.id.paymentView))
    }

    /** The driver's invoice, notes enough that rows are reused as the chat scrolls, and the Arabic delivery label. */
    @Test
    fun invoicePanelAndDeliveryLabelShowOnlyOnTheirOwnRows() {
        val order = acceptedOrder()
        // say writes a message straight into the database as sent by the driver to the client,
        // bypassing the UI. Any bill fields are merged into the same map.
        fun say(text: String, bill: Map<String, Any> = mapOf()) = RealTimeDataBase.createNewMsg(client.id, order.id,
            mapOf("created" to java.util.Date().asString_(), "msg" to text, "sender" to driver.id, "to" to client.id) + bill)
        say("Invoice", mapOf("purchases" to 50.0, "tax" to 7.5, "deliveryFees" to 20.0, "total" to 77.5))
        (1..15).forEach { say("Note $it") }
        say("موقع التسليم")
        // Both roles are checked because the same message renders in the current or the other
        // layout depending on who views it.
        for (side in listOf(driver, client)) {
            use(side)
            val screen = open(order)
            settle { screen.chatMessagesList.any { it.message == "موقع التسليم" } }
            val list = screen.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.chatRecyclerView)
            // Walking the indices forward and then back rebinds recycled holders. A stale invoice
            // panel or label left by an earlier bind would then show on the wrong row.
            for (i in screen.chatMessagesList.indices + screen.chatMessagesList.indices.reversed()) {
                list.scrollToPosition(i)
                settle { list.findViewHolderForAdapterPosition(i) != null }
                val row = list.findViewHolderForAdapterPosition(i)!!.itemView
                val message = screen.chatMessagesList[i]
                // isShown also requires the parents to be visible. "row i" names the position that
                // failed.
                assertEquals("row $i", message.purchases != null,
                    row.findViewById<View>(R.id.currentBillInfo).isShown || row.findViewById<View>(R.id.otherBillInfo).isShown)
                // The Arabic message must be displayed as the delivery_location string in the one
                // message view that is shown.
                if (message.message == "موقع التسليم") assertEquals(screen.getString(R.string.delivery_location),
                    listOf(R.id.currentMsgTxt, R.id.otherMsgTxt).map { row.findViewById<TextView>(it) }.single { it.isShown }.text.toString())
            }
        }
    }
}
