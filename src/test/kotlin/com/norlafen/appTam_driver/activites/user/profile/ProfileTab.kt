package com.norlafen.appTam_driver.activites.user.profile

import android.content.Intent
import android.media.RingtoneManager
import android.os.Looper
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.main.MainActivity
import com.norlafen.appTam_driver.activites.user.profile.settings.ProfileSettingsActivity
import com.norlafen.appTam_driver.adapters.ProfileAdapter
import com.norlafen.appTam_driver.adapters.ProfileSettingsAdapter
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The main screen of the signed-in user, on its profile tab (the section D screens start from its rows). */
fun openProfileTab(): ActivityController<MainActivity> {
    // The main screen plays the notification sound: the media player stand-in must know it.
    val app = RuntimeEnvironment.getApplication()
    val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), ShadowMediaPlayer.MediaInfo())
    val main = Robolectric.buildActivity(MainActivity::class.java).setup()
    main.get().findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.action_profile
    shadowOf(Looper.getMainLooper()).idle()
    return main
}

/** The profile row shown under the given name, as ProfileAdapter binds it. */
fun MainActivity.profileRow(name: Int): ProfileAdapter.ViewHolder {
    val adapter = findViewById<RecyclerView>(R.id.profileRecyclerView).adapter as ProfileAdapter
    val holder = adapter.createViewHolder(FrameLayout(this), 0)
    (0 until adapter.itemCount).first {
        adapter.bindViewHolder(holder, it)
        holder.nameLbl.text == getString(name)
    }
    return holder
}

/** Taps the profile row of the given name and returns the screen it starts. */
fun MainActivity.tapProfileRow(name: Int): Intent = tapAndGetStarted(profileRow(name).itemView::performClick)

/** Taps the settings row of the given name and returns the screen it starts. */
fun ProfileSettingsActivity.tapSettingsRow(name: Int): Intent {
    val adapter = findViewById<RecyclerView>(R.id.profileSettingsRecyclerView).adapter as ProfileSettingsAdapter
    val holder = adapter.createViewHolder(FrameLayout(this), 0)
    adapter.bindViewHolder(holder, profileSettingsList.indexOfFirst { it.name == getString(name) })
    return tapAndGetStarted(holder.itemView::performClick)
}

private fun tapAndGetStarted(tap: () -> Unit): Intent {
    val app = shadowOf(RuntimeEnvironment.getApplication())
    while (app.nextStartedActivity != null) Unit
    tap()
    return app.nextStartedActivity
}
