/*
 * Starts the intro screen from the package's launch intent, as the launcher would, and follows its
 * two exits. Next pages through all four pages until the button reads exit, and then opens login.
 * Not now opens main when the preferences mark a user as logged in.
 */
package com.norlafen.appTam_driver.activites.intro

import android.content.Intent
import android.os.Looper
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.norlafen.appTam_driver.AppTest
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.main.MainActivity
import com.norlafen.appTam_driver.activites.user.auth.LoginActivity
import com.norlafen.appTam_driver.utils.Constants
import com.norlafen.appTam_driver.utils.MyPreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class IntroActivityTest : AppTest() {

    private fun launch(): IntroActivity {
        val app = RuntimeEnvironment.getApplication()
        val launcher: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Fails if the manifest's launcher entry stops being IntroActivity.
        assertEquals(IntroActivity::class.java.name, launcher.component!!.className)
        return Robolectric.buildActivity(IntroActivity::class.java, launcher).setup().visible().get()
    }

    @Test
    fun nextThroughFourPagesTurnsIntoExitAndOpensLogin() {
        val activity = launch()
        val pager = activity.findViewById<RecyclerView>(R.id.introRecyclerView)
        val next = activity.findViewById<Button>(R.id.nextBtn)
        // Four pages, so three clicks reach the last one.
        assertEquals(4, pager.adapter!!.itemCount)
        repeat(3) {
            next.performClick()
            // Idling the main looper after each click lets the page change and the button's label
            // run before the next click.
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(activity.getString(R.string.exit), next.text.toString())

        next.performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun notNowOpensMainWhenLoggedIn() {
        // Only the logged-in flag is set; no account is registered.
        MyPreferenceManager(RuntimeEnvironment.getApplication()).putBoolean(Constants.isLogged, true)
        val activity = launch()
        activity.findViewById<Button>(R.id.notNowBtn).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
