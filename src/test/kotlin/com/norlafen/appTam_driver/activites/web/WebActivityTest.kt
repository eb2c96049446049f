package com.norlafen.appTam_driver.activites.web

import android.widget.TextView
import com.norlafen.appTam_driver.AppTest
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.user.profile.openProfileTab
import com.norlafen.appTam_driver.activites.user.profile.tapProfileRow
import com.norlafen.appTam_driver.utils.Constants
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class WebActivityTest : AppTest() {

    @Test
    fun termsAndPrivacyRowsShowTheAboutTextsLoadedByTheMainScreen() {
        signIn("client")
        Constants.aboutData = null
        val main = openProfileTab().get()
        waitUntil { Constants.aboutData != null }
        for ((row, text) in listOf(R.string.terms to "Terms: a driver buys your order and delivers it for the offer you accept.",
                R.string.privacy to "Privacy: only your driver sees your phone and address.")) {
            val page = Robolectric.buildActivity(WebActivity::class.java, main.tapProfileRow(row)).setup().get()
            assertEquals(main.getString(row), page.findViewById<TextView>(R.id.toolbarTitle).text.toString())
            assertEquals(text, page.findViewById<TextView>(R.id.txtView).text.toString())
        }
    }
}
