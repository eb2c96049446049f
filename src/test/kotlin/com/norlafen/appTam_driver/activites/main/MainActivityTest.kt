/*
 * Exercises the main screen across roles, ratings, live alerts and reconnection, using MainTest's
 * helpers. Users are signed in, and orders are placed and moved through statuses through each
 * user's own API client. startMain then opens the screen with the main looper idled. Assertions
 * read the bottom navigation's badges and shown fragment, the rating panel, toasts and the intents
 * started. Tests that rely on the server push call awaitSocket before acting, while the
 * RealTimeDataBase helpers raise alerts through the database instead.
 */
package com.norlafen.appTam_driver.activites.main

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.main.fragments.DeliveryFragment
import com.norlafen.appTam_driver.activites.main.fragments.MyOrdersFragment
import com.norlafen.appTam_driver.activites.main.fragments.NotificationsFragment
import com.norlafen.appTam_driver.activites.main.fragments.ProfileFragment
import com.norlafen.appTam_driver.activites.main.fragments.StoresFragment
import com.norlafen.appTam_driver.activites.order.offers.show_offers.ShowAllOrderOffersActivity
import com.norlafen.appTam_driver.utils.Constants
import com.norlafen.appTam_driver.utils.MyPreferenceManager
import com.norlafen.appTam_driver.utils.RealTimeDataBase
import com.norlafen.appTam_driver.utils.SocketService
import com.norlafen.appTam_driver.utils.asString_
import okhttp3.MediaType
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Date

class MainActivityTest : MainTest() {

    @Test
    fun menuByRoleAndTabsSwitchFragments() {
        // Guests and clients get the user menu, whose home tab is the stores.
        assertEquals(listOf(StoresFragment::class.java), startMain().shown())
        signIn("client")
        // A signed-in client lands on the stores tab, just as the guest did.
        assertEquals(listOf(StoresFragment::class.java), startMain().shown())

        signIn("driver")
        val main = startMain()
        assertFalse(main.userMenu)
        assertEquals(listOf(DeliveryFragment::class.java), main.shown())
        // A badge is put on each tab before switching to it. The loop can then check that opening
        // a tab both shows its fragment and removes its badge. The delivery tab comes last,
        // returning to where the loop started.
        for ((tab, fragment) in listOf(R.id.action_orders to MyOrdersFragment::class.java,
                R.id.action_notifications to NotificationsFragment::class.java,
                R.id.action_profile to ProfileFragment::class.java, R.id.action_delivery to DeliveryFragment::class.java)) {
            main.nav().getOrCreateBadge(tab).number = 1
            main.tab(tab)
            assertEquals(listOf(fragment), main.shown())
            assertNull(main.nav().getBadge(tab))
        }
    }

    @Test
    fun ratePanelRatesTheDeliveredOrderThenItsStore() {
        val (client, driver, order) = deliveredOrder()
        use(client)
        // Left by the order screen when the order is delivered.
        RealTimeDataBase.createOrderRate(client.id, order.id, 1)
        val main = startMain()
        val panel = main.findViewById<View>(R.id.rateLayout)
        waitUntil { panel.visibility == View.VISIBLE }

        // Sending before picking a face sends nothing.
        main.findViewById<Button>(R.id.button2).performClick()
        // Idling runs whatever the click posted, so the checks below see the outcome of the send
        // and not a pending one.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(main.rateStore)
        // The driver's own client is used to read the driver's comments, showing that no rate
        // reached the server.
        assertTrue(apiAs(driver).getRatesComments(driver.api_token).blockingFirst().isEmpty())

        // imgBtn4 matches the 4.0 order rate asserted at the end, and imgBtn5 matches the store's
        // 5.0.
        main.findViewById<ImageButton>(R.id.imgBtn4).performClick()
        main.findViewById<EditText>(R.id.commentTxt).setText("quick")
        main.findViewById<Button>(R.id.button2).performClick()
        // rateStore turning true marks the switch from rating the order to rating its store. The
        // panel title then asks about the store.
        waitUntil { main.rateStore }
        assertEquals(main.getString(R.string.How_was_store_service), main.findViewById<TextView>(R.id.textView24).text.toString())
        main.findViewById<ImageButton>(R.id.imgBtn5).performClick()
        // The client id makes this comment unique, since every test orders from store 1 and its
        // rates accumulate.
        main.findViewById<EditText>(R.id.commentTxt).setText("store rated by ${client.id}")
        main.findViewById<Button>(R.id.button2).performClick()
        waitUntil { panel.visibility == View.GONE }

        // Exactly one rate is expected for the driver, carrying the face and comment from the
        // first send.
        assertEquals(listOf(4.0 to "quick"),
            apiAs(driver).getRatesComments(driver.api_token).blockingFirst().map { it.rate to it.comment })
        assertTrue(apiAs(client).getStoreRates(1).blockingFirst().rates.any { it.rate == 5.0 && it.comment == "store rated by ${client.id}" })
    }

    @Test
    fun aLaterOrderWithoutAStoreIsRatedAsAnOrder() {
        val (client, driver, order) = deliveredOrder()
        // The same client and driver handle the second order, so both order rates land in the
        // driver's list.
        val later = placeOrder(client, "later")
        take(later, client, driver, "delivered")
        use(client)
        RealTimeDataBase.createOrderRate(client.id, order.id, 1)
        // The controller is kept, unlike with startMain, so the screen can be paused and resumed
        // below.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = screen.get()
        val panel = main.findViewById<View>(R.id.rateLayout)
        // Picks a face, types a comment and sends: the three steps of each rating round.
        fun send(face: Int, comment: String) {
            main.findViewById<ImageButton>(face).performClick()
            main.findViewById<EditText>(R.id.commentTxt).setText(comment)
            main.findViewById<Button>(R.id.button2).performClick()
        }
        waitUntil { panel.visibility == View.VISIBLE }
        send(R.id.imgBtn4, "first")
        waitUntil { main.rateStore }
        send(R.id.imgBtn5, "its store")
        waitUntil { panel.visibility == View.GONE }

        // The later order, from no store, waits for its rating when the user comes back.
        RealTimeDataBase.createOrderRate(client.id, later.id, null)
        // A pause and resume is what brings the panel back for the pending rating.
        screen.pause().resume()
        waitUntil { panel.visibility == View.VISIBLE }
        // This order has no store, so the panel asks about the delivery. The next send should
        // close the panel and not move on to a store.
        assertEquals(main.getString(R.string.howWasDelivery), main.findViewById<TextView>(R.id.textView24).text.toString())
        send(R.id.imgBtn3, "later")
        waitUntil { panel.visibility == View.GONE }
        // A set is used, so the server's order of the two comments does not matter. imgBtn3 gives
        // the 3.0.
        assertEquals(setOf(4.0 to "first", 3.0 to "later"),
            apiAs(driver).getRatesComments(driver.api_token).blockingFirst().map { it.rate to it.comment }.toSet())
    }

    @Test
    fun liveAlertsReachTheOpenMainScreen() {
        val client = signIn("client")
        val driver = signIn("driver")
        val order = placeOrder(client)

        // The client's screen: an offer on the client's order opens the offers screen, once.
        use(client)
        // This is a var because the same name holds the driver's screen later.
        var main = startMain()
        awaitSocket()
        val offer = apiAs(driver).sendOffer(order.id, 10.0, hereLat, hereLng, 1.0).blockingFirst().data.id
        // Intents started before the offer are drained first. Each poll adds the newly started
        // ones, since started() empties the queue on every call.
        val opened = ArrayList(started())
        waitUntil { opened.addAll(started()); opened.any { it.component?.className == ShowAllOrderOffersActivity::class.java.name } }
        assertEquals(order.id, opened.of(ShowAllOrderOffersActivity::class.java).getIntExtra("orderId", 0))
        // The badge is removed so that the second offer's badge can be seen appearing again.
        main.nav().removeBadge(R.id.action_notifications)
        apiAs(driver).sendOffer(order.id, 12.0, hereLat, hereLng, 1.0).blockingFirst()
        waitUntil { main.nav().getBadge(R.id.action_notifications) != null }
        // The second offer on the same order only badges the tab and starts no activity.
        assertTrue(started().isEmpty())

        // The driver's screen: a new order nearby badges the delivery and notifications tabs; a
        // message from the client shows.
        apiAs(client).acceptOrderOffer(offer, client.api_token).blockingFirst()
        // Clears the socket and offer flags before switching users, so the driver's screen
        // connects its own socket.
        dropLiveState()
        use(driver)
        MyPreferenceManager(app).putBoolean(Constants.notificationEnabled, true)
        fix()
        main = startMain()
        awaitSocket()
        // Waits until the app holds the fixed spot as its public coordinates. The nearby check
        // below then uses this test's location.
        waitUntil { Constants.publicLat == hereLat && Constants.publicLng == hereLng }
        // There is no delivery badge yet, so the count of 1 awaited below comes from the new order
        // alone.
        assertNull(main.nav().getBadge(R.id.action_delivery))
        placeOrder(client)
        waitUntil { main.nav().getBadge(R.id.action_delivery)?.number == 1 && main.nav().getBadge(R.id.action_notifications)?.number == 1 }
        // The message goes to the order this driver's offer won, so the driver's open screen
        // should toast it.
        apiAs(client).addNewMessage(order.id, RequestBody.create(MediaType.parse("text/plain"), "On the way?"), null).blockingFirst()
        waitUntil { ShadowToast.getTextOfLatestToast() == "On the way?" }
    }

    @Test
    fun databaseChangesRaiseTheSameAlerts() {
        val client = signIn("client")
        val driver = signIn("driver")
        // No awaitSocket here: every alert in this test comes through the realtime database.
        val main = startMain()
        // Someone else's new order: the badges.
        RealTimeDataBase.createNewOrder(4242, client.id)
        waitUntil { main.nav().getBadge(R.id.action_delivery) != null }
        // A chat message to me (the first one of a chat only creates it).
        RealTimeDataBase.createNewMsg(client.id, 4242, mapOf("created" to Date().asString_(), "msg" to "Hello", "sender" to driver.id, "to" to client.id))
        // Only this second message, sent to the signed-in driver, is expected as a toast.
        RealTimeDataBase.createNewMsg(client.id, 4242, mapOf("created" to Date().asString_(), "msg" to "Where are you?", "sender" to client.id, "to" to driver.id))
        waitUntil { ShadowToast.getTextOfLatestToast() == "Where are you?" }
        // My offer accepted.
        RealTimeDataBase.createOrderOffer(4242, driver.id)
        // The offer is created first and then updated to accepted. The userAccept toast is
        // expected from that update.
        RealTimeDataBase.updateOrderOffer_(4242, driver.id, "accepted")
        waitUntil { ShadowToast.getTextOfLatestToast() == main.getString(R.string.userAccept) }
        // An offer on my own order opens the offers screen.
        RealTimeDataBase.createNewOrderOffer(4343, client.id, driver.id)
        val opened = ArrayList(started())
        waitUntil { opened.addAll(started()); opened.any { it.component?.className == ShowAllOrderOffersActivity::class.java.name } }
        assertEquals(4343, opened.of(ShowAllOrderOffersActivity::class.java).getIntExtra("orderId", 0))
    }

    @Test
    fun aReopenedMainScreenAlertsOnce() {
        val client = signIn("client")
        val driver = signIn("driver")
        val order = placeOrder(client)
        take(order, client, driver)
        // The user leaves the main screen and comes back, closes it, then opens it again.
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().resume().pause().stop().destroy()
        val main = startMain()
        awaitSocket()
        // Each pair holds the expected toast text and the action that should raise it: a chat
        // message in the database, a message through the server, and an accepted offer.
        for ((text, send) in listOf<Pair<String, () -> Unit>>(
            "Where are you?" to {
                RealTimeDataBase.createNewMsg(client.id, order.id, mapOf("created" to Date().asString_(), "msg" to "Hello", "sender" to driver.id, "to" to client.id))
                RealTimeDataBase.createNewMsg(client.id, order.id, mapOf("created" to Date().asString_(), "msg" to "Where are you?", "sender" to client.id, "to" to driver.id))
            },
            "On the way?" to { apiAs(client).addNewMessage(order.id, text("On the way?"), null).blockingFirst() },
            main.getString(R.string.userAccept) to {
                RealTimeDataBase.createOrderOffer(order.id, driver.id)
                RealTimeDataBase.updateOrderOffer_(order.id, driver.id, "accepted")
            })) {
            // Reset at the start of each round, so shownToastCount counts only this round's
            // toasts.
            ShadowToast.reset()
            send()
            waitUntil { ShadowToast.showedToast(text) }
            // Allows half a second for a duplicate delivery to arrive, and idles to run what it
            // posted, before the count must still be 1.
            Thread.sleep(500)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(text, 1, ShadowToast.shownToastCount())
        }
    }

    @Test
    fun aDroppedConnectionLeavesOneSocket() {
        signIn("client")
        startMain()
        awaitSocket()
        // Keeps the first socket, to compare against once it is replaced.
        val first = SocketService.socket!!
        // The connection drops, as when the network goes: its transport closes.
        (first.io().javaClass.getDeclaredField("engine").apply { isAccessible = true }.get(first.io()) as io.socket.engineio.client.Socket).close()
        // A different, connected socket object must replace the first one.
        waitUntil { SocketService.socket !== first && SocketService.socket!!.connected() }
        Thread.sleep(3000) // longer than the library's reconnection delay
        // After the wait, the first socket must not have reconnected on its own, leaving only one
        // live connection.
        assertFalse(first.connected())
    }
}
