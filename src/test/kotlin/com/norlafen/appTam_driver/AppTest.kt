package com.norlafen.appTam_driver

import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.norlafen.appTam_driver.models.User
import com.norlafen.appTam_driver.utils.APIClient
import com.norlafen.appTam_driver.utils.Constants
import com.norlafen.appTam_driver.utils.SocketService
import okhttp3.MediaType
import okhttp3.RequestBody
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.atomic.AtomicInteger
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

        /** The server keeps its accounts for the whole run: every test gets new phone numbers. */
        private val phones = AtomicInteger((System.nanoTime() % 1_000_000).toInt() * 100)

        fun newPhone(): String = "9665" + (10_000_000 + phones.incrementAndGet())
    }

    /**
     * Registers a new account on the replacement server, as RegisterActivity does, and keeps it
     * signed in as the app does (Constants.saveUserData). A driver is registered as approved.
     */
    fun signIn(role: String, phone: String = newPhone()): User {
        val app = RuntimeEnvironment.getApplication()
        fun text(value: String) = RequestBody.create(MediaType.parse("text/plain"), value)
        val user = APIClient.create(app).registerUser(
            text(""), text("Test $role"), text("$phone@test.example"), text(phone), text("male"), text("1990"),
            text("android"), text(""), text(role), text(if (role == "client") "0" else "1"), null
        ).blockingFirst().data
        Constants.saveUserData(app, true, user.id, user.name, user.email, user.role, user.gender, user.birthday,
            user.image, user.phone, user.api_token)
        return user
    }

    @After
    fun resetLibraries() {
        FirebaseDatabase.getInstance().clear()
        // MyApplication.onCreate initialises Cloudinary once per app, and each test builds a new app.
        MediaManager::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // LocalBroadcastManager keeps the first app's instance, with the receivers of earlier tests' screens.
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        dropSocket()
    }

    /** The socket is kept in a static: the next screen connects afresh, as the user now signed in. */
    fun dropSocket() {
        SocketService.socket?.run { off(); disconnect() }
        SocketService.socket = null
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
