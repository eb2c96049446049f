/*
 * Tests the settings rows for a driver: row 0 opens EditProfileActivity, row 2 opens a how-to-join
 * web link, and row 1 switches between English and Arabic and restarts at IntroActivity. Tapping
 * the language row ends by exiting the process. switchLanguage therefore runs that tap under
 * ExitCatcher, which turns the exit into an exception, and checks that the exit asked for status
 * 0. Screens built after each switch show the new language's title and text direction.
 */
package com.norlafen.appTam_driver.activites.user.profile.settings

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.norlafen.appTam_driver.activites.main.MainTest
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.intro.IntroActivity
import com.norlafen.appTam_driver.activites.user.profile.openFromProfile
import com.norlafen.appTam_driver.activites.user.profile.tapSettingsRow
import com.norlafen.appTam_driver.utils.LocaleHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.robolectric.Robolectric

class ProfileSettingsActivityTest : MainTest() {

    @Test
    fun rowsOpenEditProfileTheHowToLinkAndSwitchTheLanguageWithARestart() {
        signIn("driver")
        val settings = Robolectric.buildActivity(ProfileSettingsActivity::class.java,
            openFromProfile(4, ProfileSettingsActivity::class.java)).setup().get()

        assertEquals(EditProfileActivity::class.java.name, tapSettingsRow(settings, 0).component!!.className)
        val link = tapSettingsRow(settings, 2)
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("https://driver-portal.example/ar/page/howToJoinUs", link.dataString)

        assertEquals("en", LocaleHelper.getLanguage(app))
        switchLanguage(settings)
        assertEquals("ar", LocaleHelper.getLanguage(app))
        // The restart is the only intent started. NEW_TASK and CLEAR_TASK together clear the old
        // task.
        val restart = started().single()
        assertEquals(IntroActivity::class.java.name, restart.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags)
        // After the restart the app reads in Arabic, right to left.
        val again = Robolectric.buildActivity(ProfileSettingsActivity::class.java).setup().get()
        assertEquals("ar", again.resources.configuration.locales[0].language)
        assertEquals("الإعدادات", again.findViewById<TextView>(R.id.toolbarTitle).text.toString())
        assertEquals(View.LAYOUT_DIRECTION_RTL, again.window.decorView.layoutDirection)

        // The same row switches back to English, left to right.
        switchLanguage(again)
        assertEquals("en", LocaleHelper.getLanguage(app))
        assertEquals(IntroActivity::class.java.name, started().single().component!!.className)
        val english = Robolectric.buildActivity(ProfileSettingsActivity::class.java).setup().get()
        assertEquals("Settings", english.findViewById<TextView>(R.id.toolbarTitle).text.toString())
        assertEquals(View.LAYOUT_DIRECTION_LTR, english.window.decorView.layoutDirection)
    }

    /** Taps the language row; relaunch() ends the process after starting the launcher: the exit is refused here. */
    private fun switchLanguage(settings: ProfileSettingsActivity) {
        val exit = ExitCatcher()
        System.setSecurityManager(exit)
        try {
            // The exception thrown by checkExit comes out of the tap, which is what assertThrows
            // expects.
            assertThrows(SecurityException::class.java) { tapSettingsRow(settings, 1) }
        } finally {
            // Removed in finally, so a failed assertion cannot leave exits refused for later
            // tests.
            System.setSecurityManager(null)
        }
        // status starts at -1, so 0 here proves that checkExit ran and was given 0.
        assertEquals(0, exit.status)
    }

    /** Refuses System.exit / Runtime.exit (and allows everything else) while the language row runs. */
    @Suppress("DEPRECATION", "removal")
    private class ExitCatcher : SecurityManager() {
        var status = -1
        /**
         * The empty checkPermission allows every other check, including the one
         * System.setSecurityManager(null) makes.
         */
        override fun checkPermission(perm: java.security.Permission) {}
        override fun checkExit(status: Int) {
            this.status = status
            throw SecurityException("exit $status")
        }
    }
}
