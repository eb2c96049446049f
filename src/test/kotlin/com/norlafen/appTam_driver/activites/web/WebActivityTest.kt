/*
 * Checks that the profile's rows 5 and 6 open WebActivity titled for that row, showing the
 * matching text that MainActivity loaded into Constants.aboutData.
 */
package com.norlafen.appTam_driver.activites.web

import android.widget.TextView
import com.norlafen.appTam_driver.activites.main.MainTest
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.user.profile.openFromProfile
import com.norlafen.appTam_driver.utils.Constants
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class WebActivityTest : MainTest() {

    @Test
    fun termsAndPrivacyRowsShowTheAboutTextsLoadedByTheMainScreen() {
        signIn("client")
        // Cleared first, so the wait below proves that this start of the main screen loaded the
        // texts.
        Constants.aboutData = null
        val main = startMain()
        waitUntil { Constants.aboutData != null }
        for ((row, text) in listOf(5 to "Terms: a driver buys your order and delivers it for the offer you accept.",
                6 to "Privacy: only your driver sees your phone and address.")) {
            val page = Robolectric.buildActivity(WebActivity::class.java, openFromProfile(row, WebActivity::class.java, main)).setup().get()
            // Row 5 expects the terms title, and any other row expects the privacy title.
            assertEquals(main.getString(if (row == 5) R.string.terms else R.string.privacy), page.findViewById<TextView>(R.id.toolbarTitle).text.toString())
            assertEquals(text, page.findViewById<TextView>(R.id.txtView).text.toString())
        }
    }
}
