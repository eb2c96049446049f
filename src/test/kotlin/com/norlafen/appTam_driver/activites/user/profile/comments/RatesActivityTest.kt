/*
 * Checks that the rates screen, opened from the profile, lists the rating a client gave on a
 * delivered order, with its comment and four stars, while the signed-in user is that order's
 * driver.
 */
package com.norlafen.appTam_driver.activites.user.profile.comments

import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.main.MainTest
import com.norlafen.appTam_driver.activites.user.profile.openFromProfile
import com.norlafen.appTam_driver.utils.Constants
import com.norlafen.appTam_driver.utils.MyPreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class RatesActivityTest : MainTest() {

    @Test
    fun ratesRowListsTheCommentsAndStarsTheUserGot() {
        val (client, driver, order) = deliveredOrder()
        apiAs(client).addOrderRate(order.id, client.api_token, JsonObject().apply { addProperty("rate", 4); addProperty("comment", "Paid at the door") })
            .blockingFirst()
        val rates = Robolectric.buildActivity(RatesActivity::class.java, openFromProfile(3, RatesActivity::class.java)).setup().get()
        val list = rates.findViewById<RecyclerView>(R.id.ratesRecyclerView)
        // The list loads later. Waiting for exactly one row also shows that no other rates are
        // listed.
        waitUntil { list.count() == 1 }
        // Confirms the screen was shown for the driver, the rated party, not for the client.
        assertEquals(driver.id, MyPreferenceManager(app).getInt(Constants.userID))
        val row = list.row(0)
        assertEquals("Paid at the door", row.findViewById<TextView>(R.id.rateComment).text.toString())
        assertEquals(4f, row.findViewById<RatingBar>(R.id.ratingBar).rating, 0f)
    }
}
