/*
 * Tests the three ways into the app from the login screen: browsing as a guest, a Facebook sign-in
 * of an account that already has a phone, and a Google sign-in of a new account that goes through
 * phone confirmation. The helpers here are shared. started waits for and checks the next activity
 * launched, open builds that activity, openLogin grants fine location first, and prefs reads what
 * the sign-in stored. Each sign-in test ends by checking those stored preferences.
 */
package com.norlafen.appTam_driver.activites.user.auth

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import com.norlafen.appTam_driver.AppTest
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.join.JoinUsActivity
import com.norlafen.appTam_driver.activites.main.MainActivity
import com.norlafen.appTam_driver.utils.APIClient
import com.norlafen.appTam_driver.utils.Constants
import com.norlafen.appTam_driver.utils.MyPreferenceManager
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignInActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Waits until [from] starts another activity and checks that it is a [type]. */
internal fun AppTest.started(from: Activity, type: Class<*>): Intent {
    // The launch may wait on a network answer, hence the polling; nextStartedActivity then
    // consumes the Intent, so a later call sees the next one.
    waitUntil { shadowOf(from).peekNextStartedActivity() != null }
    val intent = shadowOf(from).nextStartedActivity
    assertEquals(type.name, intent.component!!.className)
    return intent
}

/** Starts the [type] that [from] started, as Android does. */
internal fun <T : Activity> AppTest.open(from: Activity, type: Class<T>): T =
    Robolectric.buildActivity(type, started(from, type)).setup().visible().get()

/** The login screen, location allowed (otherwise it asks for the permission first). */
internal fun openLogin(): LoginActivity {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    return Robolectric.buildActivity(LoginActivity::class.java).setup().get()
}

internal fun prefs() = MyPreferenceManager(RuntimeEnvironment.getApplication())

class LoginActivityTest : AppTest() {

    @Test
    fun notNowBrowsesAsGuest() {
        val login = openLogin()
        login.findViewById<View>(R.id.notNowBtn).performClick()
        // Choosing guest finishes the login screen as it starts main.
        assertTrue(login.isFinishing)
        val main = open(login, MainActivity::class.java)
        assertFalse(prefs().getBoolean(Constants.isLogged))
        assertTrue(main.userMenu)
        // A guest sees four items in the bottom navigation.
        assertEquals(4, main.findViewById<BottomNavigationView>(R.id.bottom_navigation).menu.size())
        assertTrue(main.storesFragment!!.isVisible)
    }

    @Test
    fun facebookSignInOfAnAccountWithAPhoneOpensMain() {
        // The address is built from LoginManager.TEST_USER_ID, so it matches the account
        // registered just below.
        val email = "facebook${LoginManager.TEST_USER_ID}@example.com"
        // The server keeps its accounts for the whole run: the account may exist already.
        runCatching {
            // runCatching absorbs the error from a repeat registration; either way an account with
            // a phone exists.
            APIClient.create(RuntimeEnvironment.getApplication()).registerUser(text(""), text("Facebook User"), text(email),
                text(newPhone()), text("male"), text("1990"), text("android"), text("facebook"), text("client"), text("0"), null
            ).blockingFirst()
        }
        val login = openLogin()
        login.findViewById<View>(R.id.fbBtn).performClick()
        // Only reaching main is checked here; because the account has a phone, no phone screen
        // comes in between.
        started(login, MainActivity::class.java)
        assertTrue(prefs().getBoolean(Constants.isLogged))
        assertEquals(email, prefs().getString(Constants.userEmail))
        assertEquals("client", prefs().getString(Constants.userType))
    }

    @Test
    fun googleSignInOfANewAccountAsksForThePhoneAndRegisters() {
        val login = openLogin()
        login.findViewById<View>(R.id.googleBtn).performClick()
        val request = started(login, GoogleSignInActivity::class.java)
        val google = Robolectric.buildActivity(GoogleSignInActivity::class.java, request).setup().get()
        // Google's result is delivered to the login screen by hand against the request Intent.
        shadowOf(login).receiveResult(request, shadowOf(google).resultCode, shadowOf(google).resultIntent)

        val phone = open(login, PhoneActivity::class.java)
        assertTrue(phone.loginAsSocial)
        assertEquals("google", phone.socialProvider)
        // takeLast(9) passes only the last nine digits of the new number to the phone screen.
        val otp = confirmPhone(phone, newPhone().takeLast(9))
        enterCode(otp, sentCode(otp))
        started(otp, JoinUsActivity::class.java)
        assertEquals(GoogleSignInActivity.TEST_EMAIL, prefs().getString(Constants.userEmail))
        assertEquals("Test User", prefs().getString(Constants.userName))
        // This flow is expected to store the account type as driver.
        assertEquals("driver", prefs().getString(Constants.userType))
        assertEquals(otp.phoneNumber, prefs().getString(Constants.userPhone))
    }
}
