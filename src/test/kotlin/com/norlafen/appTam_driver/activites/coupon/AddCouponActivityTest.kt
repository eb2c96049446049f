/*
 * Checks the coupon screen's three answers. An empty code is refused on the field. Two codes the
 * server refuses each set the invalid message on the field and as a toast. WELCOME10 is accepted
 * with a toast, and the screen stays open.
 */
package com.norlafen.appTam_driver.activites.coupon

import android.widget.Button
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import com.norlafen.appTam_driver.AppTest
import com.norlafen.appTam_driver.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class AddCouponActivityTest : AppTest() {

    private fun AddCouponActivity.submit(code: String) {
        findViewById<EditText>(R.id.couponTxt).setText(code)
        findViewById<Button>(R.id.submitCoupon).performClick()
    }

    /**
     * Reads as null while the field shows no error.
     */
    private fun AddCouponActivity.error() = findViewById<TextInputLayout>(R.id.couponInput).error?.toString()

    @Test
    fun aCodeShowsTheValidOrInvalidMessage() {
        signIn("client")
        val coupon = Robolectric.buildActivity(AddCouponActivity::class.java).setup().get()
        coupon.submit("")
        // The empty code is checked without waiting, so the screen refuses it before any request.
        assertEquals(coupon.getString(R.string.pleaseInsertCoupon), coupon.error())
        for (code in listOf("NOSUCHCODE", "OLD5")) {
            coupon.submit(code)
            waitUntil { coupon.error() == coupon.getString(R.string.invalidCoupon) }
            assertEquals(coupon.getString(R.string.invalidCoupon), ShadowToast.getTextOfLatestToast())
        }
        coupon.submit("WELCOME10")
        waitUntil { ShadowToast.getTextOfLatestToast() == coupon.getString(R.string.couponAddedSuccessfully) }
        // Acceptance does not close the screen.
        assertFalse(coupon.isFinishing)
    }
}
