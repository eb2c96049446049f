/*
 * Drives the join form through Robolectric as a signed-in driver. openForm builds the activity and
 * waits for the bank list. choose picks index 1 of a spinner and drains the main looper.
 * pickSixPhotos taps each photo slot and feeds it an image. Each test signs in first, fills the
 * form fully or partly, taps submit, then checks the toast, the started screen, preferences or the
 * database record the submission leaves.
 */
package com.norlafen.appTam_driver.activites.join

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.norlafen.appTam_driver.AppTest
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.user.auth.LoginActivity
import com.norlafen.appTam_driver.activites.user.auth.prefs
import com.norlafen.appTam_driver.activites.user.auth.started
import com.norlafen.appTam_driver.utils.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class JoinUsActivityTest : AppTest() {

    /**
     * The bank list arrives asynchronously. A count above 1 means an entry exists past index 0, so
     * choose(R.id.bankSpinner) has a real bank to select. A missing adapter counts as 0, so the
     * wait keeps polling.
     */
    private fun openForm(): JoinUsActivity {
        val form = Robolectric.buildActivity(JoinUsActivity::class.java).setup().visible().get()
        waitUntil { (form.findViewById<Spinner>(R.id.bankSpinner).adapter?.count ?: 0) > 1 }
        return form
    }

    /**
     * Index 1 is the first entry after index 0. Idling the main looper lets the selection listener
     * run before the next step reads the form.
     */
    private fun JoinUsActivity.choose(spinner: Int) {
        findViewById<Spinner>(spinner).setSelection(1)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Each slot is clicked before pickImage, so the image goes to the slot just opened. The six
     * layouts are always visited in this fixed order.
     */
    private fun JoinUsActivity.pickSixPhotos() {
        for (slot in listOf(R.id.drivingLayout, R.id.iqamaLayout, R.id.carFormLayout, R.id.peronalLayout, R.id.carFrontLayout, R.id.carBackLayout)) {
            findViewById<View>(slot).performClick()
            pickImage(this)
        }
    }

    @Test
    fun sendingCarBankAndSixPhotosRecordsTheRequestAndReturnsToLogin() {
        // The signed-in driver's id locates the node under usersToMandoobs that the submission is
        // expected to write.
        val driver = signIn("driver")
        val form = openForm()
        form.choose(R.id.carSpinner)
        form.choose(R.id.yearSpinner)
        form.choose(R.id.bankSpinner)
        form.findViewById<EditText>(R.id.bankNumberText).setText("SA0380000000608010167519")
        form.pickSixPhotos()

        form.findViewById<View>(R.id.submitAgentBtn).performClick()
        started(form, LoginActivity::class.java)
        assertEquals(form.getString(R.string.sendedSuccessfully), ShadowToast.getTextOfLatestToast())
        assertFalse(prefs().getBoolean(Constants.isLogged))
        // The listener is called back off this thread, so sent starts null and the wait polls
        // until the snapshot's value arrives. A node that was never written leaves it null.
        var sent: Any? = null
        FirebaseDatabase.getInstance().getReference("usersToMandoobs/${driver.id}/sendRequest")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) { sent = snapshot.value }
                override fun onCancelled(error: DatabaseError) {}
            })
        waitUntil { sent != null }
        assertEquals(true, sent)
    }

    @Test
    fun aRefusedRequestStopsTheSpinnerAndIsTold() {
        signIn("driver")
        val form = openForm()
        listOf(R.id.carSpinner, R.id.yearSpinner, R.id.bankSpinner).forEach { form.choose(it) }
        // All three spinners are chosen, so only the blank bank number is wrong. The refusal is
        // expected as the bank_account_id message.
        form.findViewById<EditText>(R.id.bankNumberText).setText("  ")
        form.pickSixPhotos()
        form.findViewById<View>(R.id.submitAgentBtn).performClick()
        // The button being enabled again marks the end of the request. By then the spin kit must
        // also be gone.
        waitUntil { form.findViewById<View>(R.id.submitAgentBtn).isEnabled }
        assertEquals(View.GONE, form.findViewById<View>(R.id.spin_kit4).visibility)
        assertEquals("The bank_account_id field is required.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aMissingBankIsAskedFor() {
        signIn("driver")
        val form = openForm()
        form.choose(R.id.carSpinner)
        form.choose(R.id.yearSpinner)
        // The bank spinner is left at index 0, so submit is expected to stop with the selectBank
        // toast. The toast is read right after the click, with no wait.
        form.findViewById<View>(R.id.submitAgentBtn).performClick()
        assertEquals(form.getString(R.string.selectBank), ShadowToast.getTextOfLatestToast())
    }
}
