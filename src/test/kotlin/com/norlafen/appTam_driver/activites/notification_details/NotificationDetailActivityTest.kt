/*
 * Opens NotificationDetailActivity for the first admin notification the server returns, once in
 * English and once in Arabic. Each time it checks that the toolbar title and the description
 * appear in that language and that the image eventually loads.
 */
package com.norlafen.appTam_driver.activites.notification_details

import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import com.norlafen.appTam_driver.AppTest
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.utils.APIClient
import com.norlafen.appTam_driver.utils.LocaleHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

class NotificationDetailActivityTest : AppTest() {

    @Test
    fun showsTheImageTitleAndDescriptionInTheAppLanguage() {
        val app = RuntimeEnvironment.getApplication()
        // An admin notification: it has no order.
        val notification = APIClient.create(app).getAdminNotifications().blockingFirst().data[0]
        for ((language, title, description) in listOf(Triple("en", "Welcome to Tam", "Order from stores near you"),
                Triple("ar", "مرحباً بك في تام", "اطلب من المتاجر القريبة"))) {
            // The locale is set before each activity is built, so that creation reads the strings
            // in that language.
            LocaleHelper.setLocale(app, language)
            // The notification is passed under the extra "notificationData", as a list opening it
            // would pass it.
            val detail = Robolectric.buildActivity(NotificationDetailActivity::class.java,
                Intent().putExtra("notificationData", notification)).setup().get()
            assertEquals(title, detail.findViewById<TextView>(R.id.toolbarTitle).text.toString())
            assertEquals(description, detail.findViewById<TextView>(R.id.descriptionTxt).text.toString())
            // The image loads asynchronously, so the test waits for a drawable instead of
            // asserting at once.
            waitUntil { detail.findViewById<ImageView>(R.id.img).drawable != null }
        }
    }
}
