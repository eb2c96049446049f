/*
 * Tests the top-up in BalanceActivity. A balance set through the API shows in the profile's first
 * row and on the balance screen, and only an amount the payment result reports as paid raises it.
 * pay drives the amount dialog and returns the gateway intent, and balanceOf reads the server's
 * value for comparison.
 */
package com.norlafen.appTam_driver.activites.user.profile.balance

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.norlafen.appTam_driver.activites.main.MainActivity
import com.norlafen.appTam_driver.activites.main.MainTest
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.user.profile.openFromProfile
import com.norlafen.appTam_driver.models.User
import com.paytabs.paytabs_sdk.payment.ui.activities.PayTabActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class BalanceActivityTest : MainTest() {

    private fun balanceOf(user: User) = apiAs(user).getUserData(user.api_token).blockingFirst().data.balance

    private fun MainActivity.balanceRow() = profileFragment!!.requireView().findViewById<RecyclerView>(R.id.profileRecyclerView)
        .row(0).findViewById<TextView>(R.id.counter).text.toString()

    /** Types the amount in the dialog; the PayTabs stand-in it opens answers at once, or the test answers paid. Returns the gateway's intent. */
    private fun BalanceActivity.pay(amount: String, paid: Boolean = false): Intent? {
        findViewById<Button>(R.id.paymentBtn).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.etUserInput)!!.setText(amount)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // If no gateway was started, the amount was refused: an empty amount gives null here.
        val gateway = shadowOf(this).nextStartedActivity ?: return null
        if (paid) {
            // Answers RESULT_OK with paidAnswer() as the payment result, without running
            // PayTabActivity.
            shadowOf(this).receiveResult(gateway, Activity.RESULT_OK, paidAnswer())
            return gateway
        }
        // Runs PayTabActivity on the gateway intent and passes on whatever result code and data it
        // set.
        val payTab = shadowOf(Robolectric.buildActivity(PayTabActivity::class.java, gateway).setup().get())
        shadowOf(this).receiveResult(gateway, payTab.resultCode, payTab.resultIntent)
        return gateway
    }

    @Test
    fun balanceRowShowsTheBalanceAndOnlyAPaidAmountIsAdded() {
        val user = signIn("client")
        apiAs(user).addBalance(user.api_token, JsonObject().apply { addProperty("amount", 25) }).blockingFirst()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().tab(R.id.action_profile)
        waitUntil { main.get().balanceRow() == "25.00" }
        val balance = Robolectric.buildActivity(BalanceActivity::class.java, openFromProfile(0, BalanceActivity::class.java, main.get()))
            .setup().get()
        // The screen shows the balance as 25.0, while the profile row shows two decimals, 25.00.
        assertEquals("25.0", balance.findViewById<TextView>(R.id.textView44).text.toString())

        assertNull(balance.pay(""))
        // The typed 10 reaches the gateway as the pt_amount double.
        assertEquals(10.0, balance.pay("10")!!.getDoubleExtra("pt_amount", 0.0), 0.0)
        // Arabic-Indic digits. The balance then reaching exactly 35 shows that this paid amount
        // counted as 10 and that the unpaid 10 above added nothing.
        balance.pay("١٠", paid = true)
        waitUntil { balanceOf(user) != 25.0 }
        assertEquals(35.0, balanceOf(user), 0.0)
        // After a pause and resume of MainActivity, the row must reach 35.00, the server value.
        main.pause().resume()
        waitUntil { main.get().balanceRow() == "35.00" }
    }
}
