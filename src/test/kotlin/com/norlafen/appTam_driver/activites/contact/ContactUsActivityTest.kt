/*
 * Drives the contact form through its outcomes against the replacement server. A blank message is
 * caught by the screen with a toast. A filled form is sent, and the fields are emptied once it
 * succeeds. A message the server refuses is shown in the server's own words, and the form keeps
 * what was typed. waitUntil follows each click that reaches the server, since the answer arrives
 * on the main looper.
 */
package com.norlafen.appTam_driver.activites.contact

import android.widget.Button
import android.widget.EditText
import com.norlafen.appTam_driver.activites.main.MainTest
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.user.profile.openFromProfile
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class ContactUsActivityTest : MainTest() {

    @Test
    fun contactRowSendsTheFourFieldsAndClearsTheForm() {
        // Only this test signs in first; the second test sends without an account.
        signIn("client")
        val contact = Robolectric.buildActivity(ContactUsActivity::class.java,
            openFromProfile(9, ContactUsActivity::class.java)).setup().get()
        val form = mapOf(R.id.nameTxt to "Sara", R.id.phoneTxt to "966500000001", R.id.emailTxt to "sara@test.example",
            R.id.msgTxt to "Where is my order?")
        fun field(id: Int) = contact.findViewById<EditText>(id)
        val send = contact.findViewById<Button>(R.id.sendBtn)

        // Every field but the message is filled, so the empty message alone must set off the
        // check. The toast is read right after the click, without waiting, so it comes from the
        // screen and not from a network answer.
        form.forEach { (id, text) -> field(id).setText(if (id == R.id.msgTxt) "" else text) }
        send.performClick()
        assertEquals(contact.getString(R.string.AllFieldsarerequired), ShadowToast.getTextOfLatestToast())

        field(R.id.msgTxt).setText(form[R.id.msgTxt])
        send.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == contact.getString(R.string.sendedSuccessfully_) }
        // Success clears all four fields, not just the message.
        assertEquals(listOf("", "", "", ""), form.keys.map { field(it).text.toString() })
    }

    @Test
    fun aMessageTheServerRefusesIsToldAndTheFormKept() {
        val contact = Robolectric.buildActivity(ContactUsActivity::class.java).setup().get()
        // Three spaces get past the screen's own check, unlike the empty message above. So the
        // refusal comes from the server.
        val form = mapOf(R.id.nameTxt to "Sara", R.id.phoneTxt to "966500000001", R.id.emailTxt to "sara@test.example", R.id.msgTxt to "   ")
        form.forEach { (id, text) -> contact.findViewById<EditText>(id).setText(text) }
        contact.findViewById<Button>(R.id.sendBtn).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("The message field is required.", ShadowToast.getTextOfLatestToast())
        // The fields keep exactly what was typed, spaces included.
        assertEquals(form.values.toList(), form.keys.map { contact.findViewById<EditText>(it).text.toString() })
    }
}
