package com.norlafen.appTam_driver.activites.coupon

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.norlafen.appTam_driver.AppTest
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.store.new_order.NewOrderActivity
import com.norlafen.appTam_driver.models.CouponData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class AddCouponActivityTest : AppTest() {

    private fun AddCouponActivity.submit(code: String) {
        findViewById<EditText>(R.id.couponTxt).setText(code)
        findViewById<Button>(R.id.submitCoupon).performClick()
    }

    private fun AddCouponActivity.error() = findViewById<TextInputLayout>(R.id.couponInput).error?.toString()

    @Test
    fun aCodeShowsTheValidOrInvalidMessage() {
        signIn("client")
        val coupon = Robolectric.buildActivity(AddCouponActivity::class.java).setup().get()
        coupon.submit("")
        assertEquals(coupon.getString(R.string.pleaseInsertCoupon), coupon.error())
        for (code in listOf("NOSUCHCODE", "OLD5")) {
            coupon.submit(code)
            waitUntil { coupon.error() == coupon.getString(R.string.invalidCoupon) }
            assertEquals(coupon.getString(R.string.invalidCoupon), ShadowToast.getTextOfLatestToast())
        }
        coupon.submit("WELCOME10")
        waitUntil { ShadowToast.getTextOfLatestToast() == coupon.getString(R.string.couponAddedSuccessfully) }
        assertFalse(coupon.isFinishing)
    }

    @Test
    fun fromANewOrderTheValidCouponIsReturned() {
        signIn("client")
        val order = Robolectric.buildActivity(NewOrderActivity::class.java, Intent().putExtra("storeName", "Palm Restaurant")).setup().get()
        order.findViewById<Button>(R.id.couponBtn).performClick()
        val request = shadowOf(order).nextStartedActivity
        val coupon = Robolectric.buildActivity(AddCouponActivity::class.java, request).setup().get()
        coupon.submit("WELCOME10")
        waitUntil { coupon.isFinishing }
        val result = shadowOf(coupon)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals("WELCOME10", result.resultIntent.getStringExtra("couponStr"))
        assertEquals("Welcome discount", (result.resultIntent.getSerializableExtra("couponData") as CouponData).name_en)
        shadowOf(order).receiveResult(request, result.resultCode, result.resultIntent)
        assertEquals("Welcome discount", order.findViewById<TextView>(R.id.couponTxt).text.toString())
    }
}
