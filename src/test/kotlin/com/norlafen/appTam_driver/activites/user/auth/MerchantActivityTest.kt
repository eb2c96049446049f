/*
 * Tests the email-and-password sign-in of MerchantActivity. The logIn extension fills both fields
 * and taps the button, so each call is one attempt. Each outcome is read from the activity it
 * starts, the latest toast and the login keys in prefs().
 */
package com.norlafen.appTam_driver.activites.user.auth

import android.widget.EditText
import android.widget.TextView
import com.norlafen.appTam_driver.AppTest
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.main.MainActivity
import com.norlafen.appTam_driver.utils.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class MerchantActivityTest : AppTest() {

    /**
     * Sets both fields before the click, so a second call fully replaces the input of the previous
     * attempt.
     */
    private fun MerchantActivity.logIn(email: String, password: String) {
        findViewById<EditText>(R.id.emailTxt).setText(email)
        findViewById<EditText>(R.id.passwordTxt).setText(password)
        findViewById<TextView>(R.id.loginBtn).performClick()
    }

    @Test
    fun merchantLogsInWithEmailAndPassword() {
        val login = openLogin()
        login.findViewById<TextView>(R.id.merchantBtn).performClick()
        val merchant = open(login, MerchantActivity::class.java)
        merchant.logIn("merchant@tam.example", "merchant123")
        started(merchant, MainActivity::class.java)
        assertTrue(prefs().getBoolean(Constants.isLogged))
        assertEquals("merchant", prefs().getString(Constants.userType))
        assertEquals("merchant@tam.example", prefs().getString(Constants.userEmail))
    }

    @Test
    fun aMissingPasswordOrAWrongOneIsRefused() {
        val merchant = Robolectric.buildActivity(MerchantActivity::class.java).setup().get()
        merchant.logIn("merchant@tam.example", "")
        // Read at once, with no wait: the toast for an empty password is already shown when the
        // click returns.
        assertEquals(merchant.getString(R.string.insertAccountPassword), ShadowToast.getTextOfLatestToast())

        merchant.logIn("merchant@tam.example", "wrong")
        // The answer to a wrong password arrives later, so the test polls until its toast is the
        // latest. Only after that do the no-navigation and not-logged checks mean anything.
        waitUntil { ShadowToast.getTextOfLatestToast() == merchant.getString(R.string.check_your_account_email) }
        assertNull(shadowOf(merchant).nextStartedActivity)
        assertFalse(prefs().getBoolean(Constants.isLogged))
    }
}
