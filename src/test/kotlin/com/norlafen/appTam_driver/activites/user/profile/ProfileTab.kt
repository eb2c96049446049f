package com.norlafen.appTam_driver.activites.user.profile

import android.content.Intent
import android.media.RingtoneManager
import android.os.Looper
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.main.MainActivity
import com.norlafen.appTam_driver.adapters.ProfileAdapter
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The main screen of the signed-in user, on its profile tab (the section D screens start from its rows). */
fun openProfileTab(): MainActivity {
    // The main screen plays the notification sound: the media player stand-in must know it.
    val app = RuntimeEnvironment.getApplication()
    val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), ShadowMediaPlayer.MediaInfo())
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
    main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.action_profile
    shadowOf(Looper.getMainLooper()).idle()
    return main
}

/** Taps the profile row shown under the given name, as bound by ProfileAdapter, and returns the screen it starts. */
fun MainActivity.tapProfileRow(name: Int): Intent {
    val adapter = findViewById<RecyclerView>(R.id.profileRecyclerView).adapter as ProfileAdapter
    val holder = adapter.createViewHolder(FrameLayout(this), 0)
    (0 until adapter.itemCount).first {
        adapter.bindViewHolder(holder, it)
        holder.nameLbl.text == getString(name)
    }
    val app = shadowOf(RuntimeEnvironment.getApplication())
    while (app.nextStartedActivity != null) Unit
    holder.itemView.performClick()
    return app.nextStartedActivity
}
