package com.norlafen.appTam_driver.activites.main

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.norlafen.appTam_driver.AppTest
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.models.OrderData
import com.norlafen.appTam_driver.models.User
import com.norlafen.appTam_driver.utils.APIClient
import com.norlafen.appTam_driver.utils.Constants
import com.norlafen.appTam_driver.utils.MyPreferenceManager
import com.norlafen.appTam_driver.utils.SocketService
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.random.Random

/**
 * The main screen's tests: several users act through the app's own API client while one is signed
 * in on the device, and the socket and offer flags the app keeps in statics start unset.
 */
abstract class MainTest : AppTest() {

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Where this test's device and orders are: the server keeps the other tests' orders, and the feed lists those nearby. */
    val hereLat = Random.nextDouble(-60.0, 60.0)
    val hereLng = Random.nextDouble(-170.0, 170.0)

    @Before
    @After
    fun dropLiveState() {
        dropSocket()
        Constants.hasOffer = false
        Constants.showOffers = false
    }

    /** The app's API client acting for [user], from preferences of its own. */
    fun apiAs(user: User): APIClient {
        val own = object : ContextWrapper(app) {
            override fun getApplicationContext(): Context = this
            override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
                super.getSharedPreferences("$name-${user.id}", mode)
        }
        MyPreferenceManager(own).putString(Constants.userToken, user.api_token)
        return APIClient.create(own)
    }

    /** [client] orders from store 1 with the pickup at (lat, lng); the order as the server lists it. */
    fun placeOrder(client: User, note: String = "order", lat: Double = hereLat, lng: Double = hereLng): OrderData {
        val api = apiAs(client)
        api.createNewOrder(client.api_token, "general", lat, lng, lat + 0.01, lng + 0.01, 1, "cash_on_delivery",
            note, "", 1, "Store", null, "").blockingFirst()
        return api.getUserOrders(client.api_token).blockingFirst().data.first()
    }

    /** [driver] offers on [order], its client accepts, the driver takes it on to [status]; the offer's id. */
    fun take(order: OrderData, client: User, driver: User, status: String = "accepted"): Int {
        val offer = apiAs(driver).sendOffer(order.id, 10.0, hereLat, hereLng, 1.0).blockingFirst().data.id
        apiAs(client).acceptOrderOffer(offer, client.api_token).blockingFirst()
        advance(order, driver, status)
        return offer
    }

    /** A client, a driver (signed in on the device) and the client's order that the driver delivered. */
    fun deliveredOrder(): Triple<User, User, OrderData> {
        val client = signIn("client")
        val driver = signIn("driver")
        val order = placeOrder(client)
        take(order, client, driver, "delivered")
        return Triple(client, driver, order)
    }

    fun advance(order: OrderData, driver: User, status: String) {
        val flow = listOf("accepted", "received", "on_way", "arrived", "delivered")
        val now = apiAs(driver).getOrder(order.id).blockingFirst().status_slug
        for (step in flow.subList(flow.indexOf(now) + 1, flow.indexOf(status) + 1))
            apiAs(driver).changeOrderStatus(order.id, step).blockingFirst()
    }

    /** The device stands at (lat, lng), as its GPS tells, with the location permission granted. */
    fun fix(lat: Double = hereLat, lng: Double = hereLng) = setLocation(lat, lng)

    /** The main screen as the app opens it. */
    fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { shadowOf(Looper.getMainLooper()).idle() }

    fun MainActivity.nav(): BottomNavigationView = findViewById(R.id.bottom_navigation)

    fun MainActivity.tab(id: Int) {
        nav().selectedItemId = id
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The fragments shown in the main screen's container. */
    fun MainActivity.shown() = supportFragmentManager.fragments.filter { it.id == R.id.container && !it.isHidden }.map { it.javaClass }

    /** The row at [position], laid out as the user sees it. */
    fun RecyclerView.row(position: Int): View {
        scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun RecyclerView.count() = adapter?.itemCount ?: -1

    /** What the user's pull on the list does. */
    fun SwipeRefreshLayout.pull() = (SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        .apply { isAccessible = true }.get(this) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    /** The activities started since the last call. */
    fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    fun List<Intent>.of(activity: Class<*>) = singleOrNull { it.component?.className == activity.name }
        ?: throw AssertionError("${activity.simpleName} not started, only $this")

    /** Waits for the main screen's socket to join the server. */
    fun awaitSocket() {
        waitUntil { SocketService.socket?.connected() == true }
        Thread.sleep(300)
    }

}
