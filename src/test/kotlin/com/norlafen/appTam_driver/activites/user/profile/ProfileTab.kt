package com.norlafen.appTam_driver.activites.user.profile

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.main.MainActivity
import com.norlafen.appTam_driver.activites.main.MainTest
import com.norlafen.appTam_driver.activites.user.profile.settings.ProfileSettingsActivity

/**
 * Opens the signed-in user's profile tab and taps its row at [position] (a client's rows: balance,
 * orders, rates, settings, terms, privacy, rate the app, WhatsApp, contact; a driver's have the total
 * income second); the intent of the [screen] it opens.
 */
fun MainTest.openFromProfile(position: Int, screen: Class<*>, main: MainActivity = startMain()): Intent {
    main.tab(R.id.action_profile)
    started()
    main.profileFragment!!.requireView().findViewById<RecyclerView>(R.id.profileRecyclerView).row(position).performClick()
    return started().of(screen)
}

/** Taps the settings row at [position] (edit profile, language, how to work with us); the intent it starts. */
fun MainTest.tapSettingsRow(settings: ProfileSettingsActivity, position: Int): Intent {
    started()
    settings.findViewById<RecyclerView>(R.id.profileSettingsRecyclerView).row(position).performClick()
    return started().single()
}
