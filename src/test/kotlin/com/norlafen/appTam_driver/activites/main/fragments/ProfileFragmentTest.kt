/*
 * Robolectric tests of the profile tab that MainActivity shows. The first test builds a delivered
 * order, rates it and credits the driver's balance through apiAs. It then checks the header and
 * the counters, checks the screen that each row opens, and checks that logout ends the session
 * both on the device and on the server. The other two tests show that a customer's join row goes
 * away once the realtime database holds their request, even when the tab is selected twice before
 * the database answers. The rows come from the static Constants.profileList, so the waits poll
 * that list and not the views.
 */
package com.norlafen.appTam_driver.activites.main.fragments

import android.os.Looper
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.FirebaseDatabase
import com.google.gson.JsonObject
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.contact.ContactUsActivity
import com.norlafen.appTam_driver.activites.join.JoinUsActivity
import com.norlafen.appTam_driver.activites.main.MainTest
import com.norlafen.appTam_driver.activites.user.auth.LoginActivity
import com.norlafen.appTam_driver.activites.user.profile.balance.BalanceActivity
import com.norlafen.appTam_driver.activites.user.profile.comments.RatesActivity
import com.norlafen.appTam_driver.activites.user.profile.openFromProfile
import com.norlafen.appTam_driver.activites.user.profile.settings.ProfileSettingsActivity
import com.norlafen.appTam_driver.activites.web.WebActivity
import com.norlafen.appTam_driver.utils.Constants
import com.norlafen.appTam_driver.utils.MyPreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ProfileFragmentTest : MainTest() {

    @Test
    fun profileShowsTheServersCountsAndEachRowOpensItsScreen() {
        // deliveredOrder is inherited from MainTest; its result is split into three parts so that
        // the client can rate the order and the driver can be credited.
        val (client, driver, order) = deliveredOrder()
        // blockingFirst waits for the server's answer, so the rate of 4 is stored before the
        // profile is opened and loads it.
        apiAs(client).addOrderRate(order.id, client.api_token, JsonObject().apply { addProperty("rate", 4); addProperty("comment", "kind") }).blockingFirst()
        // Credits 12.5 to the driver, the value the balance counter and the balance row's extra
        // are expected to show.
        apiAs(driver).addBalance(driver.api_token, JsonObject().apply { addProperty("amount", 12.5) }).blockingFirst()
        val main = startMain()
        main.tab(R.id.action_profile)
        val view = main.profileFragment!!.requireView()
        val rows = view.findViewById<RecyclerView>(R.id.profileRecyclerView)
        // The profile fills the rating and the counters asynchronously, so asserting before this
        // wait would race. The balance is then shown with two decimals ("12.50"), while the other
        // counters show no fraction ("10", "1").
        waitUntil { view.findViewById<RatingBar>(R.id.ratingBar).rating == 4f && Constants.profileList.take(4).map { it.number } == listOf(12.5, 10.0, 1.0, 1.0) }
        assertEquals(driver.name, view.findViewById<TextView>(R.id.userNameLbl).text.toString())
        // Balance, income, orders, rates.
        assertEquals(listOf("12.50", "10", "1", "1"), (0..3).map { rows.row(it).findViewById<TextView>(R.id.counter).text.toString() })

        // Each pair is a row position and the activity a tap on it should start. Rows 1 and 2 have
        // no expected screen here, and rows 7 and 8 are checked below because they start outside
        // intents.
        for ((row, screen) in listOf(0 to BalanceActivity::class.java, 3 to RatesActivity::class.java, 4 to ProfileSettingsActivity::class.java,
                5 to WebActivity::class.java, 6 to WebActivity::class.java, 9 to ContactUsActivity::class.java)) {
            rows.row(row).performClick()
            // opened is the intent that started screen, so its extras can be read below.
            val opened = started().of(screen)
            when (row) {
                // The balance extra must equal the credited 12.5 exactly (delta 0).
                0 -> assertEquals(12.5, opened.getDoubleExtra("balance", 0.0), 0.0)
                // Rows 5 and 6 both open WebActivity. Only the isFromTerms extra tells them apart:
                // it is true for row 5 and false for row 6.
                5, 6 -> assertEquals(row == 5, opened.getBooleanExtra("isFromTerms", false))
            }
        }

        // The store page of the app, and a chat with the contact number of the about data.
        waitUntil { Constants.aboutData != null }
        // Row 8 builds its link from Constants.aboutData, so the wait above comes first.
        // substringBefore("&") keeps only the part before the first '&', so only the target and
        // the phone are compared.
        assertEquals(listOf("market://details?id=com.norlafen.appTam_driver", "https://api.whatsapp.com/send?phone=966500000000"),
            listOf(7, 8).map { rows.row(it).performClick(); started().single().data.toString().substringBefore("&") })

        view.findViewById<Button>(R.id.logoutBtn).performClick()
        // Logout finishes MainActivity before LoginActivity is checked.
        waitUntil { main.isFinishing }
        started().of(LoginActivity::class.java)
        // The local sign-in flag must be cleared in the app's preferences.
        assertFalse(MyPreferenceManager(app).getBoolean(Constants.isLogged))
        // runCatching turns the error that blockingFirst throws into a failure, so this asserts
        // that the server no longer accepts the old token.
        assertTrue(runCatching { apiAs(driver).getUserData(driver.api_token).blockingFirst() }.isFailure)
    }

    @Test
    fun aSignedInCustomerHasAJoinRowUntilTheirRequestIsSent() {
        val client = signIn("client")
        val joinRow = app.getString(R.string.joinToUs)
        // openFromProfile, imported from the profile package, is given row 4 and JoinUsActivity.
        // The row list it leaves in Constants is then checked by name.
        openFromProfile(4, JoinUsActivity::class.java)
        assertEquals(joinRow, Constants.profileList[4].name)

        // The flag is written at usersToMandoobs/<client id>/sendRequest, the path the profile is
        // expected to read.
        FirebaseDatabase.getInstance().getReference("usersToMandoobs/${client.id}/sendRequest").setValue(true)
        startMain().tab(R.id.action_profile)
        // The list is expected to settle at nine rows once the join row is dropped.
        waitUntil { Constants.profileList.size == 9 }
        assertFalse(Constants.profileList.any { it.name == joinRow })
    }

    @Test
    fun profileTappedAgainBeforeTheDatabaseAnswersGoesOn() {
        val client = signIn("client")
        FirebaseDatabase.getInstance().getReference("usersToMandoobs/${client.id}/sendRequest").setValue(true)
        val main = startMain()
        // Two quick taps on the profile tab: the second profile replaces the first before the
        // database answers the first.
        repeat(2) {
            // Setting selectedItemId runs the bottom navigation's listener.
            // executePendingTransactions then commits each fragment swap at once, so the second
            // profile replaces the first while the first one's database read is still pending.
            main.nav().selectedItemId = R.id.action_profile
            main.supportFragmentManager.executePendingTransactions()
        }
        // Running the queued main-looper work delivers the database answers, including any answer
        // meant for the replaced fragment.
        shadowOf(Looper.getMainLooper()).idle()
        waitUntil { Constants.profileList.size == 9 }
        // Even if the first fragment's late answer arrives, the shared list must not bring the
        // join row back.
        assertFalse(Constants.profileList.any { it.name == app.getString(R.string.joinToUs) })
    }
}
