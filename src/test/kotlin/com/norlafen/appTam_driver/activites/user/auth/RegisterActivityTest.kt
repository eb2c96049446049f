/*
 * Tests RegisterActivity, opened with a phoneNumber extra. openForm fills the name and the birth
 * date, each test then sets the gender and the photo, and register types an email and taps the
 * button. A success starts JoinUsActivity with the new account in prefs. A taken email or a
 * missing field shows a toast and starts nothing.
 */
package com.norlafen.appTam_driver.activites.user.auth

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.norlafen.appTam_driver.AppTest
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.join.JoinUsActivity
import com.norlafen.appTam_driver.utils.Constants
import com.norlafen.appTam_driver.utils.LocaleHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class RegisterActivityTest : AppTest() {

    private fun openForm(phone: String): RegisterActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), RegisterActivity::class.java).putExtra("phoneNumber", phone)
        val register = Robolectric.buildActivity(RegisterActivity::class.java, intent).setup().visible().get()
        register.findViewById<EditText>(R.id.nameTxt).setText("Sami Driver")
        register.findViewById<TextView>(R.id.selectBirthdate).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // DatePickerDialog months are zero-based, so month 4 is May, and the stored birth date
            // asserted later reads 1990-5-2, without padding.
            updateDate(1990, 4, 2)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Runs the work still queued on the main looper, so whatever the dialog's button posted is
        // done before the form is returned.
        shadowOf(Looper.getMainLooper()).idle()
        return register
    }

    private fun RegisterActivity.register(email: String) {
        findViewById<EditText>(R.id.emailTxt).setText(email)
        findViewById<TextView>(R.id.regUserBtn).performClick()
    }

    @Test
    fun registeringADriverKeepsTheAccountAndOpensJoinUs() {
        val phone = "+" + newPhone()
        val register = openForm(phone)
        // Index 1 of this spinner is stored as male, as the userGender check below shows.
        register.findViewById<Spinner>(R.id.genderSpinner).setSelection(1)
        shadowOf(Looper.getMainLooper()).idle()
        register.findViewById<View>(R.id.imageButton).performClick()
        pickImage(register)

        // Dropping the plus from this test's fresh number gives an email tied to it.
        register.register("${phone.drop(1)}@driver.example")
        started(register, JoinUsActivity::class.java)
        assertTrue(prefs().getBoolean(Constants.isLogged))
        assertEquals("driver", prefs().getString(Constants.userType))
        assertEquals(phone, prefs().getString(Constants.userPhone))
        assertEquals("male", prefs().getString(Constants.userGender))
        assertEquals("1990-5-2", prefs().getString(Constants.userBirthYear))
        assertTrue(prefs().getInt(Constants.userID) > 0)
    }

    @Test
    fun aTakenEmailIsToldSoAndTheRetryStaysMale() {
        // A client account is created only for its email. Prefs are then cleared so the form
        // starts signed out.
        val taken = signIn("client")
        prefs().clearPreferences()
        val phone = "+" + newPhone()
        val register = openForm(phone)
        register.findViewById<Spinner>(R.id.genderSpinner).setSelection(1)
        shadowOf(Looper.getMainLooper()).idle()
        register.findViewById<View>(R.id.imageButton).performClick()
        pickImage(register)

        register.register(taken.email)
        waitUntil { ShadowToast.shownToastCount() > 0 }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(register.getString(R.string.emailExist), ShadowToast.getTextOfLatestToast())
        // Only the email clash is reported: the new phone raises no phoneUsed toast.
        assertFalse(ShadowToast.showedToast(register.getString(R.string.phoneUsed)))

        // The retry changes only the email. The male userGender then shows that the spinner kept
        // its choice through the failed attempt.
        register.register("${phone.drop(1)}@driver.example")
        started(register, JoinUsActivity::class.java)
        assertEquals("male", prefs().getString(Constants.userGender))
    }

    @Test
    fun anUnreadablePhotoIsNotKeptAndArabicAsksForTheGender() {
        LocaleHelper.setLocale(RuntimeEnvironment.getApplication(), "ar")
        val register = openForm("+" + newPhone())
        register.findViewById<View>(R.id.imageButton).performClick()
        // A file that cannot be read as an image is not kept, so imgFile stays null.
        pickUnreadableFile(register)
        assertEquals(null, register.imgFile)

        register.register("${newPhone()}@driver.example")
        // With the gender spinner untouched and no photo kept, the form is refused with the
        // all-fields toast and no screen is started.
        assertEquals(register.getString(R.string.AllFieldsarerequired), ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(register).nextStartedActivity)
    }
}
