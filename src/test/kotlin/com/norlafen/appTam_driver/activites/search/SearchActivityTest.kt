/*
 * Tests the keyword search screen reached from the stores home tab. openSearch opens the home at a
 * fixed coordinate, taps its search button and builds the activity that tap started. It then waits
 * for currentLatLng, because the screen needs a location before it searches. find types a keyword
 * and fires the Done action. The tests cover results over two pages, a new keyword replacing the
 * old results, the toast shown when there is no location, and repeated Done presses on one
 * keyword.
 */
package com.norlafen.appTam_driver.activites.search

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.norlafen.appTam_driver.AppTest
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.main.fragments.openStoresHome
import com.norlafen.appTam_driver.activites.main.fragments.started
import com.norlafen.appTam_driver.activites.main.fragments.texts
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

/** Types [keyword] and presses Done. */
private fun SearchActivity.find(keyword: String) = findViewById<EditText>(R.id.searchtxt).run {
    setText(keyword)
    // The editor action is fired directly with IME_ACTION_DONE, as the keyboard's Done key would
    // fire it.
    onEditorAction(EditorInfo.IME_ACTION_DONE)
}

/** The search screen as the stores home opens it, once it has the device's fix. */
private fun AppTest.openSearch(): SearchActivity {
    val home = openStoresHome(24.726, 46.675)
    val intent = home.requireActivity().started { home.requireView().findViewById<View>(R.id.searchBtn).performClick() }
    val search = Robolectric.buildActivity(SearchActivity::class.java, intent).setup().visible().get()
    waitUntil { search.currentLatLng != null }
    return search
}

class SearchActivityTest : AppTest() {

    @Test
    fun keywordListsNearbyMatchesNearestFirstOverPagesAndANewKeywordReplacesThem() {
        val search = openSearch()
        val list = search.findViewById<RecyclerView>(R.id.stores_RecyclerView)

        search.find("r") // five stores match, on two pages of four
        // Five rows means the second page has arrived too, since the first page holds four.
        waitUntil { list.adapter?.itemCount == 5 }
        assertEquals(listOf("Burger House", "Palm Restaurant", "Shifa Pharmacy", "Corner Market", "Morning Bakery"), list.texts(R.id.storeName))
        // The two results for the new keyword must replace the earlier five, not be appended to
        // them.
        search.find("cafe")
        waitUntil { list.adapter?.itemCount == 2 }
        assertEquals(listOf("Sands Cafe", "Morning Bakery"), list.texts(R.id.storeName))
    }

    @Test
    fun doneBeforeALocationFixAsksForTheLocation() {
        // Built with no intent and no waiting, so unlike openSearch the screen has no location
        // yet.
        val search = Robolectric.buildActivity(SearchActivity::class.java).setup().visible().get()
        search.find("cafe")
        assertEquals(search.getString(R.string.locationSettings), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun doneTwiceOnAKeywordListsEachStoreOnce() {
        val search = openSearch()
        search.find("cafe")
        search.find("cafe")
        // The test waits on index reaching 2 rather than on the row count, so both presses have
        // been handled before it checks that no store shows twice.
        waitUntil { search.index == 2 }
        assertEquals(listOf("Sands Cafe", "Morning Bakery"), search.findViewById<RecyclerView>(R.id.stores_RecyclerView).texts(R.id.storeName))
    }
}
