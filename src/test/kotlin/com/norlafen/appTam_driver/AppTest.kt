package com.norlafen.appTam_driver

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowBitmapFactory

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
        val user = APIClient.create(RuntimeEnvironment.getApplication()).registerUser(
            text(""), text("Test $role"), text("$phone@test.example"), text(phone), text("male"), text("1990"),
            text("android"), text(""), text(role), text(if (role == "client") "0" else "1"), null
        ).blockingFirst().data
        use(user)
        return user
    }

    /** Makes [user] the signed-in user, as the app keeps one (Constants.saveUserData). */
    fun use(user: User) = Constants.saveUserData(RuntimeEnvironment.getApplication(), true, user.id, user.name,
        user.email, user.role, user.gender, user.birthday, user.image, user.phone, user.api_token)

    /** A multipart text part, as the screens build them. */
    fun text(value: String): RequestBody = RequestBody.create(MediaType.parse("text/plain"), value)

    /** The device's fix, which the location stand-in reads from the GPS provider, with the permission granted. */
    fun setLocation(lat: Double, lng: Double) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).run {
            setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat
                longitude = lng
                time = System.currentTimeMillis()
            })
        }
    }

    /**
     * A picture as the platform's picker hands it back: a content uri, readable [reads] times (by default again and
     * again); after that its app has taken it away and it reads as no picture.
     */
    fun pickedImage(reads: Int = Int.MAX_VALUE): Intent {
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val uri = Uri.parse("content://com.android.providers.media.documents/document/image%3A${System.nanoTime()}")
        val opened = AtomicInteger()
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(uri) {
            if (opened.getAndIncrement() < reads) png.inputStream() else "not a picture".byteInputStream()
        }
        return Intent().setData(uri)
    }

    /** Answers the image picker that [activity] just started with a picture, readable [reads] times. */
    fun pickImage(activity: Activity, reads: Int = Int.MAX_VALUE) {
        val request = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_GET_CONTENT, request.action)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, pickedImage(reads))
    }

    /** Answers the image picker with a picture that the preview shows but that the screen can't decode when it reads it again. */
    fun pickUnreadableFile(activity: Activity) {
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        pickImage(activity, reads = 1)
    }

    /** A payment gateway's answer for a payment made. Only tests answer so: the PayTabs stand-in answers unpaid. */
    fun paidAnswer(): Intent = Intent().putExtra("pt_response_code", "100").putExtra("pt_result", "Approved")
        .putExtra("pt_transaction_id", "test-${System.nanoTime()}")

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
