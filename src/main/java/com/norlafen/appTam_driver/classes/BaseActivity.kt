package com.norlafen.appTam_driver.classes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AppCompatActivity

import com.norlafen.appTam_driver.utils.LocaleHelper
import com.norlafen.appTam_driver.utils.MyPreferenceManager

/**
 * The app's activities: shown in the chosen language, with the user's preferences at hand (as
 * getSP(), sp, SP or sP) and a few shared helpers.
 */
open class BaseActivity : AppCompatActivity() {

    private var preferences: MyPreferenceManager? = null

    open val sp: MyPreferenceManager? get() = getSP()
    val SP: MyPreferenceManager? @JvmName("getSPUpper") get() = getSP()
    val sP: MyPreferenceManager? @JvmName("getSPMixed") get() = getSP()

    fun getSP(): MyPreferenceManager? {
        if (preferences == null) preferences = MyPreferenceManager.getInstance(this)
        return preferences
    }

    fun setSP(sp: MyPreferenceManager?) {
        preferences = sp
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

    fun hideKeyboard() {
        val view = currentFocus ?: return
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** The text with its Arabic-Indic digits (٠-٩) as ASCII ones, e.g. "١٢" becomes "12". */
    fun arabicToenglish(text: String): String =
        text.map { if (it in '٠'..'٩') '0' + (it - '٠') else it }.joinToString("")

    /** Starts the activity of the given one's class for a result. */
    fun start_Activity(activity: Activity, requestCode: Int) {
        startActivityForResult(Intent(this, activity.javaClass), requestCode)
    }
}
