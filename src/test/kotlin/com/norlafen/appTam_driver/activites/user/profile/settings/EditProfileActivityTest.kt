/*
 * Tests EditProfileActivity, reached through the profile's settings or built directly. Edits go
 * through the form, and save waits for the screen to finish. profile then re-reads the user from
 * the server, so the checks see what was stored, not what the form shows. A successful save must
 * also update the name, email and gender in the preferences.
 */
package com.norlafen.appTam_driver.activites.user.profile.settings

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import com.google.android.material.textfield.TextInputLayout
import com.norlafen.appTam_driver.activites.main.MainTest
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.user.profile.openFromProfile
import com.norlafen.appTam_driver.activites.user.profile.tapSettingsRow
import com.norlafen.appTam_driver.utils.APIClient
import com.norlafen.appTam_driver.utils.Constants
import com.norlafen.appTam_driver.utils.MyPreferenceManager
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class EditProfileActivityTest : MainTest() {

    /**
     * Reads the server copy through a new client, apart from the screen under test.
     */
    private fun profile(token: String) = APIClient.create(app).getUserData(token).blockingFirst().data

    private fun EditProfileActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun EditProfileActivity.save() {
        findViewById<Button>(R.id.saveEditsBtn).performClick()
        // Returns once the screen is finishing, which both tests take to mean the save has ended.
        waitUntil { isFinishing }
    }

    @Test
    fun editProfileRowSavesTheChangedFieldsAndPhoto() {
        val user = signIn("client")
        val settings = Robolectric.buildActivity(ProfileSettingsActivity::class.java,
            openFromProfile(3, ProfileSettingsActivity::class.java)).setup().get()
        val edit = Robolectric.buildActivity(EditProfileActivity::class.java,
            tapSettingsRow(settings, 0)).setup().get()
        assertEquals(user.name, edit.findViewById<EditText>(R.id.fullNameTxt).text.toString())

        edit.type(R.id.fullNameTxt, "Sara Ali")
        // The user's phone makes the new email unique to this account.
        edit.type(R.id.emailTxt, "sara.${user.phone}@test.example")
        // Index 1 of this spinner is stored as female, as the check below shows.
        edit.findViewById<Spinner>(R.id.genderSpinner).setSelection(1)
        shadowOf(Looper.getMainLooper()).idle()
        edit.findViewById<ImageButton>(R.id.imgBtn).performClick()
        pickImage(edit)
        edit.save()

        assertEquals(edit.getString(R.string.updatedSuccessfully), ShadowToast.getTextOfLatestToast())
        val saved = profile(user.api_token)
        // Phone and birthday, left alone in the form, must come back unchanged, and device_os is
        // sent as android.
        assertEquals(listOf("Sara Ali", "sara.${user.phone}@test.example", user.phone, "female", user.birthday, "android"),
            listOf(saved.name, saved.email, saved.phone, saved.gender, saved.birthday, saved.device_os))
        assertNotEquals("", saved.image)
        val prefs = MyPreferenceManager(app)
        assertEquals(listOf("Sara Ali", "sara.${user.phone}@test.example", "female"),
            listOf(prefs.getString(Constants.userName), prefs.getString(Constants.userEmail), prefs.getString(Constants.userGender)))
    }

    @Test
    fun aFieldErrorStopsTheSaveAndAnUnchangedPhotoStays() {
        val user = signIn("client")
        // Uploads a three-byte image part first, so the account has a stored image to compare
        // against after the later save.
        val photo = MultipartBody.Part.createFormData("image", "userImage", RequestBody.create(MediaType.parse("image/png"), byteArrayOf(1, 2, 3)))
        APIClient.create(app).updateUserInfo(text(user.name), text(user.email), text(user.phone), text("male"), text(user.birthday),
            text("android"), photo).blockingFirst()
        val image = profile(user.api_token).image

        val edit = Robolectric.buildActivity(EditProfileActivity::class.java).setup().get()
        edit.type(R.id.fullNameTxt, "")
        edit.findViewById<Button>(R.id.saveEditsBtn).performClick()
        assertEquals(edit.getString(R.string.pleaseInsertName), edit.findViewById<TextInputLayout>(R.id.fullNameInput).error.toString())
        // A null disposable means the empty name stopped the save before any request subscription
        // was made.
        assertNull(edit.disposable)

        edit.findViewById<ImageButton>(R.id.imgBtn).performClick()
        pickUnreadableFile(edit)
        // The unreadable pick leaves imgFile null, so the stored image must come through the next
        // save unchanged.
        assertNull(edit.imgFile)
        edit.type(R.id.fullNameTxt, "Sara")
        edit.save()
        assertEquals(listOf("Sara", image), profile(user.api_token).let { listOf(it.name, it.image) })
    }
}
