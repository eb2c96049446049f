package com.norlafen.appTam_driver

import android.os.Looper
import com.cloudinary.android.MediaManager
import com.google.firebase.database.FirebaseDatabase
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Runs each test on a fresh app (MyApplication) and resets what libraries keep between tests. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        init {
            replacementserver.ReplacementServer.start()
        }
    }

    @After
    fun resetLibraries() {
        FirebaseDatabase.getInstance().clear()
        // MyApplication.onCreate initialises Cloudinary once per app, and each test builds a new app.
        MediaManager::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    /** Lets the main looper run until the condition holds (network answers arrive on it). */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
