/*
 * Shows one NotificationData passed in the "notificationData" extra: its image through Glide, and
 * its title and description in Arabic or English. The enter transition is postponed in onCreate
 * until setup has bound the image, so setup must reach supportStartPostponedEnterTransition.
 */
package com.norlafen.appTam_driver.activites.notification_details

import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.models.NotificationData
import com.norlafen.appTam_driver.utils.LocaleHelper

class NotificationDetailActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_detail)

        supportPostponeEnterTransition()

        setup()
    }

    fun setup() {

        findViewById<Button>(R.id.menu_btn).setOnClickListener { finish() }

        // The cast throws if the extra is missing or of another type.
        val data = intent.getSerializableExtra("notificationData") as NotificationData

        // Must match the shared element name used by the screen that opens this one.
        findViewById<ImageView>(R.id.img).transitionName = "userImg"
        Glide.with(applicationContext).load(data.image?: "").into(findViewById<ImageView>(R.id.img))

        supportStartPostponedEnterTransition()

        // Any language value containing "ar" picks the _ar fields.
        findViewById<TextView>(R.id.toolbarTitle).text =
            if (LocaleHelper.getLanguage(applicationContext)!!.contains("ar")) data.title_ar
            else data.title_en

        findViewById<TextView>(R.id.descriptionTxt).text =
            if (LocaleHelper.getLanguage(applicationContext)!!.contains("ar")) data.description_ar
            else data.description_en
    }
}
