/*
 * Tests the store page and provides helpers that other test files import. ratePalmRestaurant posts
 * a rating with a raw OkHttp call using a newly signed-in client's token. openPalmRestaurant signs
 * in, opens the page and waits for the menu and the rates, and tapProduct taps a product inside a
 * nested menu list. The tests check the page details, the drawn route, the price totals for
 * products and add-ons, and the hand-off of the basket to NewOrderActivity. They also check the
 * failure shown for a store the server lacks and the removal of a basket item.
 */
package com.norlafen.appTam_driver.activites.store

import android.app.Activity
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.norlafen.appTam_driver.AppTest
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.main.fragments.openStore
import com.norlafen.appTam_driver.activites.main.fragments.openStoresHome
import com.norlafen.appTam_driver.activites.main.fragments.row
import com.norlafen.appTam_driver.activites.main.fragments.shownMap
import com.norlafen.appTam_driver.activites.main.fragments.started
import com.norlafen.appTam_driver.activites.main.fragments.text
import com.norlafen.appTam_driver.activites.main.fragments.texts
import com.norlafen.appTam_driver.activites.store.new_order.NewOrderActivity
import com.norlafen.appTam_driver.models.PlaceResult
import com.norlafen.appTam_driver.models.StoreProduct
import com.norlafen.appTam_driver.utils.Constants
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

/** A client (a new account each time) rates Palm Restaurant, store 1, on the server. */
fun AppTest.ratePalmRestaurant(comment: String) {
    // The JSON body carries a fixed rate of 4 and the given comment.
    val body = JsonObject().apply { addProperty("rate", 4); addProperty("comment", comment) }.toString()
    // Only completion of the call matters here: the response is closed unread and its status is
    // not checked.
    OkHttpClient().newCall(Request.Builder().url(Constants.API_URL + "store/1/rate?api_token=" + signIn("client").api_token)
        .post(RequestBody.create(MediaType.parse("application/json"), body)).build()).execute().close()
}

/** Palm Restaurant's page, for a signed-in client, once its menu, rates and branches have come. */
fun AppTest.openPalmRestaurant(): StoreActivity {
    signIn("client")
    val store = openStore(24.726, 46.675, "Palm Restaurant")
    // The menu adapter and the rates layout arrive separately, so both are awaited; callers then
    // tap products or read the rate count straight away.
    waitUntil {
        store.findViewById<RecyclerView>(R.id.listRecyclerView).adapter != null &&
            store.findViewById<View>(R.id.ratesLayout).visibility == View.VISIBLE
    }
    return store
}

/** Taps a product of the menu: the product panel opens on it. */
fun StoreActivity.tapProduct(list: Int, product: Int) =
    findViewById<RecyclerView>(R.id.listRecyclerView).row(list).findViewById<RecyclerView>(R.id.productsRecyclerView).row(product).performClick()

class StoreActivityTest : AppTest() {

    @Test
    fun storePageShowsDetailsRatesBranchRouteAndTotalsTheMenuChoice() {
        ratePalmRestaurant("Fresh grills")
        val store = openPalmRestaurant()
        assertEquals("Palm Restaurant", store.text(R.id.storeName))
        // This checks for at least one rating, not an exact count, because ratings posted by
        // earlier tests stay on the server.
        assertTrue(store.text(R.id.ratesCountLbl).toInt() >= 1)
        assertEquals("Palm Restaurant", store.text(R.id.branchNameLbl))
        // The route from the store to the user, from the directions replacement.
        waitUntil { store.shownMap(R.id.map).polylines.isNotEmpty() }
        val route = store.shownMap(R.id.map).polylines.single().points
        assertEquals(24.7136, route.first().latitude, 1e-5)
        assertEquals(46.675, route.last().longitude, 1e-5)

        val order = store.findViewById<Button>(R.id.orderBtn)
        order.performClick()
        // With an empty basket the order button only shows a toast and starts nothing.
        assertEquals(store.getString(R.string.selectProductFromMenu), ShadowToast.getTextOfLatestToast())

        store.tapProduct(0, 0) // Shish tawook, 25 SAR + 15% tax
        val addons = store.findViewById<RecyclerView>(R.id.addonsRecyclerView)
        addons.row(0).findViewById<RecyclerView>(R.id.productsRecyclerView).row(1).performClick() // size: large, 8 SAR
        addons.row(1).findViewById<RecyclerView>(R.id.productsRecyclerView).row(0).performClick() // garlic sauce, 2 SAR
        store.findViewById<Button>(R.id.addQuantityBtn).performClick()
        // 25 plus 15% tax is 28.75, the 8 and 2 add-ons make 38.75, and a quantity of 2 gives
        // 77.5, so the tax is applied only to the base price.
        assertEquals("77.5 SAR", store.text(R.id.productPriceLbl))
        store.findViewById<Button>(R.id.addProductBtn).performClick()
        store.tapProduct(0, 1) // Kebab, 32 SAR + 15% tax
        store.findViewById<Button>(R.id.addProductBtn).performClick()
        // Kebab adds 32 × 1.15 = 36.8, so the total's leading number must be 114.3.
        assertEquals(77.5 + 36.8, store.text(R.id.allProductsTotalTxt).substringBefore(" ").toDouble(), 1e-9)

        val next = store.started { order.performClick() }
        assertEquals(NewOrderActivity::class.java.name, next.component!!.className)
        @Suppress("UNCHECKED_CAST")
        assertEquals(listOf(2, 1), (next.getSerializableExtra("selectedProducts") as List<StoreProduct>).map { it.quantity })
    }

    @Test
    fun aStoreTheServerNoLongerHasShowsTheFailure() {
        val list = openStoresHome(24.726, 46.675).requireView().findViewById<RecyclerView>(R.id.storesRecyclerView)
        // The row is found by name in the home list, so the test does not depend on that list's
        // order.
        val intent = (list.context as Activity).started { list.row(list.texts(R.id.storeName).indexOf("Palm Restaurant")).performClick() }
        // The list was loaded before the store was taken off the server.
        intent.putExtra("storeData", (intent.getSerializableExtra("storeData") as PlaceResult).apply { store_id = 99 })
        // Because the extra was rewritten before the build, the page loads store 99.
        Robolectric.buildActivity(StoreActivity::class.java, intent).setup().visible()
        // Any toast ends the wait; the next line checks that it reports the failure.
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        // The toast is expected to include the HTTP status 404.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("404"))
    }

    @Test
    fun removingAProductOfTheFirstListTakesItOutOfTheBasket() {
        ratePalmRestaurant("Quick")
        val store = openPalmRestaurant()
        store.tapProduct(0, 1) // Kebab
        store.findViewById<Button>(R.id.addProductBtn).performClick()
        // The remove button sits on the Kebab's row, index 1, in the first section's product list.
        store.findViewById<RecyclerView>(R.id.listRecyclerView).row(0).findViewById<RecyclerView>(R.id.productsRecyclerView)
            .row(1).findViewById<View>(R.id.itemRemoveBtn).performClick()
        // Once the only item is removed, the total layout hides and the order button goes back to
        // its prompt.
        assertEquals(View.GONE, store.findViewById<View>(R.id.totalLayout).visibility)
        assertEquals(store.getString(R.string.selectFromMenu), store.text(R.id.orderBtn))
    }
}
