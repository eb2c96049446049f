package com.norlafen.appTam_driver.activites.user.profile.comments

import androidx.recyclerview.widget.RecyclerView
import com.norlafen.appTam_driver.AppTest
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.user.profile.openProfileTab
import com.norlafen.appTam_driver.activites.user.profile.tapProfileRow
import com.norlafen.appTam_driver.adapters.UserRatesAdapter
import com.norlafen.appTam_driver.utils.APIClient
import com.norlafen.appTam_driver.utils.Constants
import com.norlafen.appTam_driver.utils.MyPreferenceManager
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

class RatesActivityTest : AppTest() {

    @Test
    fun ratesRowListsTheCommentsAndStarsTheUserGot() {
        val app = RuntimeEnvironment.getApplication()
        val api = APIClient.create(app)
        val prefs = MyPreferenceManager(app)
        fun actAs(token: String) = prefs.putString(Constants.userToken, token)
        // A delivered order that its driver rates: the client gets the comment.
        val driver = signIn("driver")
        val client = signIn("client")
        val order = api.createNewOrder(client.api_token, "general", 24.7, 46.7, 24.71, 46.71, 1, "cash_on_delivery", "", "",
            null, "", null, "").blockingFirst().order.id
        actAs(driver.api_token)
        val offer = api.sendOffer(order, 20.0, 24.7, 46.7, 1.0).blockingFirst().data.id
        actAs(client.api_token)
        api.acceptOrderOffer(offer, client.api_token).blockingFirst()
        actAs(driver.api_token)
        for (status in listOf("received", "on_way", "arrived", "delivered")) api.changeOrderStatus(order, status).blockingFirst()
        // Sent by hand: Retrofit refuses APIClient.addOrderRate (a @Path after a @Query), a fault of section B's rating.
        OkHttpClient().newCall(Request.Builder().url("${Constants.API_URL}orders/$order/rate?api_token=${driver.api_token}")
            .post(RequestBody.create(MediaType.parse("application/json"), """{"rate": 4, "comment": "Paid at the door"}""")).build())
            .execute().close()
        actAs(client.api_token)

        val rates = Robolectric.buildActivity(RatesActivity::class.java, openProfileTab().get().tapProfileRow(R.string.rates_)).setup().get()
        val list = rates.findViewById<RecyclerView>(R.id.ratesRecyclerView)
        waitUntil { list.adapter != null }
        val adapter = list.adapter as UserRatesAdapter
        val row = adapter.createViewHolder(list, 0)
        adapter.bindViewHolder(row, 0)
        assertEquals(1, adapter.itemCount)
        assertEquals("Paid at the door", row.rateComment.text.toString())
        assertEquals(4f, row.ratingBar.rating, 0f)
    }
}
