/*
 * Checks that the rates screen opened from the store page lists a comment just posted through
 * ratePalmRestaurant; contains is used because ratings from earlier tests stay on the server.
 */
package com.norlafen.appTam_driver.activites.store.rates

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.norlafen.appTam_driver.AppTest
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.main.fragments.started
import com.norlafen.appTam_driver.activites.main.fragments.texts
import com.norlafen.appTam_driver.activites.store.openPalmRestaurant
import com.norlafen.appTam_driver.activites.store.ratePalmRestaurant
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class RatesActivityTest : AppTest() {

    @Test
    fun viewRatesListsTheStoresRates() {
        ratePalmRestaurant("Quick and hot")
        val store = openPalmRestaurant()
        val intent = store.started { store.findViewById<View>(R.id.viewRatesBtn).performClick() }
        val rates = Robolectric.buildActivity(RatesActivity::class.java, intent).setup().visible().get()
        // This is asserted right after setup with no wait, so the rates must already be in the
        // list by then.
        assertTrue(rates.findViewById<RecyclerView>(R.id.ratesRecyclerView).texts(R.id.rateComment).contains("Quick and hot"))
    }
}
