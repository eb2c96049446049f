/*
 * Redeems a coupon code typed by the user. The submit button rejects an empty code with a field
 * error, otherwise clears that error and sends the code through the API client. The JSON response
 * is parsed as CouponModel: a valid result with data shows a success toast and, when the screen
 * was opened with fromOrder true, hands the data and code back to the caller with RESULT_OK and
 * closes. If that parse throws, the response is reread as CouponModel2. Invalid responses and
 * failed requests mark the input with the invalid-coupon error.
 */
package com.norlafen.appTam_driver.activites.coupon

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.classes.BaseActivity
import com.norlafen.appTam_driver.models.CouponModel
import com.norlafen.appTam_driver.models.CouponModel2
import com.norlafen.appTam_driver.utils.APIClient
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class AddCouponActivity : BaseActivity() {

    private val client by lazy {
        APIClient.create(applicationContext)
    }
    var disposable: Disposable? = null
    /**
     * Set from the fromOrder intent extra; it decides whether a redeemed coupon is returned to the
     * calling screen or the screen simply stays open.
     */
    var fromOrder = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_coupon)
        setup()
    }

    private fun setup() {
        // Without the extra, fromOrder keeps its false default.
        if (intent.hasExtra("fromOrder")) {
            fromOrder = intent.getBooleanExtra("fromOrder", false)
        }
        findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.add_coupon)
        findViewById<Button>(R.id.menu_btn).setOnClickListener {
            finish()
        }
        findViewById<Button>(R.id.submitCoupon).setOnClickListener {
            val coupon = findViewById<TextInputEditText>(R.id.couponTxt).text.toString()
            // Only an exactly empty string is rejected here; a code made only of spaces passes and
            // is sent to the server.
            if (coupon == "") {
                findViewById<TextInputLayout>(R.id.couponInput).error =
                    getString(R.string.pleaseInsertCoupon)
                return@setOnClickListener
            }
            // Empty text hides the earlier error before the new request starts.
            findViewById<TextInputLayout>(R.id.couponInput).error = ""
            addCoupon(coupon)
        }
    }

    private fun addCoupon(couponNumber: String) {
        hideKeyboard()
        disposable = client.addCoupon(couponNumber).subscribeOn(Schedulers.io()).
        observeOn(
                AndroidSchedulers.mainThread()
        ).subscribe({ res: JsonElement ->
            val mGson = Gson()
            try {
                // Gson throws when the response does not fit this model's shape, which sends
                // control to the catch branch and the alternate model.
                val couponModel = mGson.fromJson(res, CouponModel::class.java);
                if (couponModel.valid) {
                    // A valid response without data shows no message and leaves the screen open.
                    if (couponModel.data != null) {
                        Toast.makeText(
                            applicationContext,
                            getString(R.string.couponAddedSuccessfully),
                            Toast.LENGTH_LONG
                        ).show()
                        // When the screen was not opened from an order, it stays open after the
                        // success toast.
                        if (fromOrder) {
                            val intent = Intent();
                            intent.putExtra("couponData", couponModel.data);
                            intent.putExtra("couponStr", couponNumber);
                            // The caller reads the parsed coupon under couponData and the typed
                            // code under couponStr.
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                } else {
                    Toast.makeText(applicationContext, getString(R.string.invalidCoupon), Toast.LENGTH_LONG).show()
                    findViewById<TextInputLayout>(R.id.couponInput).error =
                        getString(R.string.invalidCoupon)
                }
            } catch (e: Exception) {
                // Fall back to the alternate response shape
                val couponModel = mGson.fromJson(res, CouponModel2::class.java);
                // A valid response in this shape shows nothing and keeps the screen open.
                if (!couponModel.valid) {
                    Toast.makeText(applicationContext, getString(R.string.invalidCoupon), Toast.LENGTH_LONG).show()
                    findViewById<TextInputLayout>(R.id.couponInput).error =
                        getString(R.string.invalidCoupon)
                }
            }
        }, { err: Throwable ->
            if (err.localizedMessage.orEmpty().contains("invalid coupon")) {
                // The toast appears only when the error text contains "invalid coupon"; every
                // failure, matching or not, still sets the field error below.
                Toast.makeText(applicationContext, getString(R.string.invalidCoupon), Toast.LENGTH_LONG).show()
            }
            findViewById<TextInputLayout>(R.id.couponInput).error = getString(R.string.invalidCoupon)
        });
    }
}
