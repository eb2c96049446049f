/*
 * Drives the phone sign-in code screen, OTPActivity, and holds helpers that other tests share.
 * confirmPhone reaches the screen from PhoneActivity. sentCode waits for the verification to start
 * and reads the code that was sent, and enterCode types it box by box. The tests follow the code
 * to three ends: MainActivity for a known driver, RegisterActivity for an unknown number, and a
 * closed screen for a client account.
 */
package com.norlafen.appTam_driver.activites.user.auth

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.auth.PhoneAuthProvider
import com.norlafen.appTam_driver.AppTest
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.main.MainActivity
import com.norlafen.appTam_driver.utils.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/**
 * Box order is digit order: code[i] goes into boxes[i], so a code needs at least six characters.
 */
private val boxes = listOf(R.id.code1, R.id.code2, R.id.code3, R.id.code4, R.id.code5, R.id.code6)

/** Types the number after the shown dial code and confirms: the code screen opens. */
internal fun AppTest.confirmPhone(phone: PhoneActivity, number: String): OTPActivity {
    phone.findViewById<EditText>(R.id.phoneEditText).setText(number)
    phone.findViewById<TextView>(R.id.confirmBtn).performClick()
    return open(phone, OTPActivity::class.java)
}

/** The code the phone-auth stand-in sent, once the screen got it. */
internal fun AppTest.sentCode(otp: OTPActivity): String {
    // Waiting for the stored verification id ties the code that is read to this screen's request.
    // lastSmsCode!! throws if no code was recorded.
    waitUntil { otp.storedVerificationId.isNotEmpty() }
    return PhoneAuthProvider.lastSmsCode!!
}

/** Types the code into the six boxes, one digit each, as the user does. */
internal fun enterCode(otp: OTPActivity, code: String) =
    boxes.forEachIndexed { i, box -> otp.findViewById<EditText>(box).setText(code[i].toString()) }

class OTPActivityTest : AppTest() {

    @Test
    fun loginByPhoneOpensMain() {
        val login = openLogin()
        login.findViewById<TextView>(R.id.phoneBtn).performClick()
        val phone = open(login, PhoneActivity::class.java)
        // Keeps the last nine digits. The account is created under the shown dial code plus these
        // digits, the same number the screen builds from its fields.
        val number = newPhone().takeLast(9)
        val user = signIn("driver", phone.findViewById<TextView>(R.id.countryCodeTxt).text.toString() + number)
        // Clearing prefs after signIn means the login checks below can only pass if the code flow
        // itself stores them.
        prefs().clearPreferences()

        val otp = confirmPhone(phone, number)
        enterCode(otp, sentCode(otp))
        started(otp, MainActivity::class.java)
        assertTrue(prefs().getBoolean(Constants.isLogged))
        assertEquals(user.id, prefs().getInt(Constants.userID))
        assertEquals("driver", prefs().getString(Constants.userType))
        assertTrue(prefs().getString(Constants.userToken)!!.isNotEmpty())
    }

    @Test
    fun wrongCodeClearsTheBoxesAndAnUnknownPhoneGoesToRegister() {
        val number = "+" + newPhone()
        val intent = Intent(RuntimeEnvironment.getApplication(), OTPActivity::class.java).putExtra("phoneNumber", number)
        val otp = Robolectric.buildActivity(OTPActivity::class.java, intent).setup().get()
        val code = sentCode(otp)

        // Adds one to the first digit modulo 10, so the code always differs in one place: 483920
        // becomes 583920, and 983920 becomes 083920.
        enterCode(otp, code.replaceRange(0, 1, "${(code[0] - '0' + 1) % 10}"))
        waitUntil { ShadowToast.getTextOfLatestToast() == otp.getString(R.string.invalidCode) }
        boxes.forEach { assertEquals("", otp.findViewById<EditText>(it).text.toString()) }

        enterCode(otp, code)
        assertEquals(number, started(otp, RegisterActivity::class.java).getStringExtra("phoneNumber"))
    }

    @Test
    fun aCustomerAccountIsTurnedAway() {
        val number = "+" + newPhone()
        signIn("client", number)
        prefs().clearPreferences()
        val intent = Intent(RuntimeEnvironment.getApplication(), OTPActivity::class.java).putExtra("phoneNumber", number)
        val otp = Robolectric.buildActivity(OTPActivity::class.java, intent).setup().get()
        enterCode(otp, sentCode(otp))
        waitUntil { otp.isFinishing }
        assertEquals(otp.getString(R.string.you_must_account_drivers), ShadowToast.getTextOfLatestToast())
        assertFalse(prefs().getBoolean(Constants.isLogged))
    }
}
