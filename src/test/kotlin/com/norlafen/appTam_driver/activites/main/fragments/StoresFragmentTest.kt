/*
 * Shared Robolectric helpers for the screen tests, followed by a test of the stores home tab.
 * startMain resets static lists in Constants so that MainActivity starts as on a fresh launch, and
 * openStoresHome and openStore build on it to reach the home list and a store page. started
 * captures the intent an action launches, and row and texts force a RecyclerView to lay out so
 * that rows beyond a small screen get view holders. The test checks the category, service and
 * store lists, filtering by category, and that a service row needs a signed-in user before it
 * opens a new order.
 */
package com.norlafen.appTam_driver.activites.main.fragments

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.norlafen.appTam_driver.AppTest
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.main.MainActivity
import com.norlafen.appTam_driver.activites.store.StoreActivity
import com.norlafen.appTam_driver.activites.store.new_order.NewOrderActivity
import com.norlafen.appTam_driver.activites.user.auth.LoginActivity
import com.norlafen.appTam_driver.utils.Constants
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * MainActivity on a fresh start of the app: the lists Constants keeps are empty.
 */
fun startMain(): MainActivity {
    // These Constants fields are statics that outlast a previous test. Resetting them means
    // MainActivity cannot reuse lists loaded by an earlier activity.
    Constants.categoriesList = ArrayList()
    Constants.servicesList = ArrayList()
    Constants.allStoresList_ = ArrayList()
    Constants.selectedCategory_ = null
    // setup drives create, start and resume, and visible attaches the window so that the views get
    // laid out.
    return Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
}

/** MainActivity's home tab, once its nearby stores show, with the device at lat,lng. */
fun AppTest.openStoresHome(lat: Double, lng: Double): StoresFragment {
    // The location is set before the activity starts, so its first location request gets this fix.
    setLocation(lat, lng)
    val home = startMain().storesFragment!!
    // The stores adapter is only set once the nearby stores have loaded, so a non-null adapter
    // marks the list as ready.
    waitUntil(20_000) { home.view?.findViewById<RecyclerView>(R.id.storesRecyclerView)?.adapter != null }
    return home
}

/** The store page that a tap on the store's row of the home list opens. */
fun AppTest.openStore(lat: Double, lng: Double, name: String): StoreActivity {
    val list = openStoresHome(lat, lng).requireView().findViewById<RecyclerView>(R.id.storesRecyclerView)
    // The list's context is the hosting activity here. If name is missing, indexOf returns -1 and
    // row(-1) fails on its non-null assertion.
    val intent = (list.context as Activity).started { list.row(list.texts(R.id.storeName).indexOf(name)).performClick() }
    // Robolectric records started intents but does not launch them, so the store page is built
    // from the captured intent.
    return Robolectric.buildActivity(StoreActivity::class.java, intent).setup().visible().get()
}

/** The intent of the activity that action starts. */
fun Activity.started(action: () -> Unit): Intent {
    // Clearing the queue first makes the returned intent the one that action started, not an
    // earlier one. If action starts nothing, the result is null.
    shadowOf(this).clearNextStartedActivities()
    action()
    return shadowOf(this).nextStartedActivity
}

/** The row at position, laid out as on a large screen. */
fun RecyclerView.row(position: Int): View {
    // An exact 4000 by 8000 pixel measure and layout makes the RecyclerView bind view holders far
    // past a normal screen. A position that still has no holder fails on the non-null assertion.
    measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 4000, 8000)
    return findViewHolderForAdapterPosition(position)!!.itemView
}

/**
 * Reads the text of view id from every row, 0 until itemCount. Each call to row lays the whole
 * list out again.
 */
fun RecyclerView.texts(id: Int) = (0 until adapter!!.itemCount).map { row(it).findViewById<TextView>(id).text.toString() }

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

/** The map that the SupportMapFragment id of this activity shows. */
fun FragmentActivity.shownMap(id: Int): GoogleMap {
    var map: GoogleMap? = null
    (supportFragmentManager.findFragmentById(id) as SupportMapFragment).getMapAsync { map = it }
    shadowOf(Looper.getMainLooper()).idle()
    return map!!
}

class StoresFragmentTest : AppTest() {

    @Test
    fun homeListsCategoriesServicesAndNearbyStoresNearestFirstAndACategoryFilters() {
        // All assertions below depend on this device position, which NewOrderActivity also
        // receives as userLat.
        val home = openStoresHome(24.69, 46.68)
        val view = home.requireView()
        val stores = view.findViewById<RecyclerView>(R.id.storesRecyclerView)
        val categories = view.findViewById<RecyclerView>(R.id.categoriesRecyclerView)
        val services = view.findViewById<RecyclerView>(R.id.servicesRecyclerView)
        // Position 0 is the "All" entry, so the real categories start at position 1.
        assertEquals(listOf("All", "Restaurants", "Cafes", "Groceries", "Pharmacies"), categories.texts(R.id.catName))
        assertEquals(listOf("Parcel delivery", "Errands"), services.texts(R.id.serviceName))
        // All six stores lie within 5 km: two pages of four.
        assertEquals(listOf("Shifa Pharmacy", "Palm Restaurant", "Sands Cafe", "Morning Bakery", "Corner Market", "Burger House"),
            stores.texts(R.id.storeName))

        // The fragment installs a new adapter when the filter changes. The test keeps the old
        // adapter so that a change of identity can signal the reload.
        val all = stores.adapter
        // Position 2 is Cafes, which leaves the two cafe stores.
        categories.row(2).performClick()
        waitUntil { stores.adapter !== all }
        assertEquals(listOf("Sands Cafe", "Morning Bakery"), stores.texts(R.id.storeName))
        val cafes = stores.adapter
        // Position 0, "All", brings back the full list of six stores.
        categories.row(0).performClick()
        waitUntil { stores.adapter !== cafes }
        assertEquals(listOf("Shifa Pharmacy", "Palm Restaurant", "Sands Cafe", "Morning Bakery", "Corner Market", "Burger House"),
            stores.texts(R.id.storeName))

        val main = home.requireActivity()
        // When no one is signed in, the service row opens LoginActivity instead of an order.
        assertEquals(LoginActivity::class.java.name, main.started { services.row(1).performClick() }.component!!.className)
        signIn("client")
        val order = main.started { services.row(1).performClick() }
        assertEquals(NewOrderActivity::class.java.name, order.component!!.className)
        // The same row opens NewOrderActivity once a client is signed in, with modal 2 and the
        // device latitude set above as userLat.
        assertEquals(2, order.getIntExtra("modal", 0))
        assertEquals(24.69, order.getDoubleExtra("userLat", 0.0), 1e-9)
    }
}
