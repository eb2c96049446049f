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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class RegisterActivityTest : AppTest() {

    @Test
    fun registeringADriverKeepsTheAccountAndOpensJoinUs() {
        val phone = "+" + newPhone()
        val intent = Intent(RuntimeEnvironment.getApplication(), RegisterActivity::class.java).putExtra("phoneNumber", phone)
        val register = Robolectric.buildActivity(RegisterActivity::class.java, intent).setup().visible().get()
        register.findViewById<EditText>(R.id.nameTxt).setText("Sami Driver")
        register.findViewById<EditText>(R.id.emailTxt).setText("${phone.drop(1)}@driver.example")
        register.findViewById<TextView>(R.id.selectBirthdate).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(1990, 4, 2)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        register.findViewById<Spinner>(R.id.genderSpinner).setSelection(1)
        shadowOf(Looper.getMainLooper()).idle()
        register.findViewById<View>(R.id.imageButton).performClick()
        pickImage(register)

        register.findViewById<TextView>(R.id.regUserBtn).performClick()
        started(register, JoinUsActivity::class.java)
        assertTrue(prefs().getBoolean(Constants.isLogged))
        assertEquals("driver", prefs().getString(Constants.userType))
        assertEquals(phone, prefs().getString(Constants.userPhone))
        assertEquals("male", prefs().getString(Constants.userGender))
        assertEquals("1990-5-2", prefs().getString(Constants.userBirthYear))
        assertTrue(prefs().getInt(Constants.userID) > 0)
    }
}
