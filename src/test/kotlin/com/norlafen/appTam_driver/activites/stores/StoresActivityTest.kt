/*
 * Tests the show-all list of stores opened from the stores home tab, first with no category chosen
 * and then with the second category chosen. A lambda captures the Intent that each show-all tap
 * starts. The expected name lists pin the ordering: each store appears once, priority stores come
 * first, and the rest follow by distance.
 */
package com.norlafen.appTam_driver.activites.stores

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.norlafen.appTam_driver.AppTest
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.main.fragments.openStoresHome
import com.norlafen.appTam_driver.activites.main.fragments.row
import com.norlafen.appTam_driver.activites.main.fragments.started
import com.norlafen.appTam_driver.activites.main.fragments.text
import com.norlafen.appTam_driver.activites.main.fragments.texts
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class StoresActivityTest : AppTest() {

    @Test
    fun showAllListsTheCategorysStoresOncePriorityFirstThenNearest() {
        val fragment = openStoresHome(24.726, 46.675)
        val home = fragment.requireView()
        val stores = home.findViewById<RecyclerView>(R.id.storesRecyclerView)
        // The home tab's own order differs from the show-all order asserted below.
        assertEquals(listOf("Burger House", "Palm Restaurant", "Sands Cafe", "Shifa Pharmacy"), stores.texts(R.id.storeName))
        // A lambda, so each call taps the button again and returns a new Intent.
        val showAll = { fragment.requireActivity().started { home.findViewById<View>(R.id.showAllBtn).performClick() } }
        val nearby = Robolectric.buildActivity(StoresActivity::class.java, showAll()).setup().visible().get()
        // With no category picked: every nearby store once, priorities 1 and 2 first, then the nearest.
        assertEquals(listOf("Palm Restaurant", "Shifa Pharmacy", "Burger House", "Sands Cafe"),
            nearby.findViewById<RecyclerView>(R.id.storesRecyclerView).texts(R.id.storeName))

        val all = stores.adapter
        home.findViewById<RecyclerView>(R.id.categoriesRecyclerView).row(1).performClick()
        // Identity comparison: the category tap has taken effect once the list holds a different
        // adapter object.
        waitUntil { stores.adapter !== all }

        val restaurants = Robolectric.buildActivity(StoresActivity::class.java, showAll()).setup().visible().get()
        assertEquals("Restaurants", restaurants.text(R.id.toolbarTitle))
        // Both searches of the home tab cached them: each shows once, Palm (priority 1) before the nearer Burger House.
        assertEquals(listOf("Palm Restaurant", "Burger House"),
            restaurants.findViewById<RecyclerView>(R.id.storesRecyclerView).texts(R.id.storeName))
    }
}
