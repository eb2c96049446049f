package com.norlafen.appTam_driver.activites.user.profile.balance

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText

import androidx.appcompat.app.AlertDialog

import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.classes.BaseActivity
import com.norlafen.appTam_driver.utils.Constants
import com.paytabs.paytabs_sdk.payment.ui.activities.PayTabActivity

import kotlinx.android.synthetic.main.activity_balance.*

class BalanceActivity : BaseActivity() {
    var amount = 0.0
    var balance = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_balance)
        setup()
    }

    fun setup() {
        balance = intent.getDoubleExtra("balance",0.0)
        textView44.text = balance.toString()
        menu_btn.setOnClickListener { finish() }
        toolbarTitle.text = getString(R.string.addBalance)
        toolbarTitle.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        storeImg.visibility = View.GONE
        paymentBtn.setOnClickListener { balanceAlert() }
    }

    // Asks for the amount to charge and opens the payment gateway with it
    private fun balanceAlert() {
        val inflater = LayoutInflater.from(applicationContext)
        val person = inflater.inflate(R.layout.alert_dialog, null)
        val alertBuilderUserInput: AlertDialog.Builder = AlertDialog.Builder(this)
        alertBuilderUserInput.setView(person)
        val userInputDialogEditText = person.findViewById<EditText>(R.id.etUserInput)
        userInputDialogEditText.inputType = InputType.TYPE_CLASS_NUMBER
        alertBuilderUserInput
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok)) { dialog, id ->
                    amount = arabicToenglish(userInputDialogEditText.text.toString()).toDoubleOrNull()
                        ?: return@setPositiveButton
                    openGateway(amount)
                }
                .setNegativeButton(getString(R.string.cancel)
                ) { dialogBox, id -> dialogBox.cancel() }
        val alertDialogAndroidSDK = alertBuilderUserInput.create()
        alertDialogAndroidSDK.show()
    }

    fun openGateway(amount: Double) {
        val intent = Intent(applicationContext, PayTabActivity::class.java)
        // Merchant email of the PayTabs account
        intent.putExtra("pt_merchant_email", Constants.merchantEmail)
        // Merchant secret key of the PayTabs account
        intent.putExtra("pt_secret_key", Constants.merchantSecretKey)
        // 2-letter code of the language used by the payment portal
        intent.putExtra("language", "en")
        // store or transaction title
        intent.putExtra("pt_transaction_title",getSP()!!.getString(Constants.userName))
        // amount value
        intent.putExtra("pt_amount", amount)
        // 3-letter code of the currency to be used
        intent.putExtra("pt_currency_code", "SAR")
        // Customer's phone number
        intent.putExtra("pt_customer_phone_number", "+"+getSP()!!.getString(Constants.userPhone))
        // Customer's email
        intent.putExtra("pt_customer_email", if(getSP()!!.getString(Constants.userEmail) != null && getSP()!!.getString(Constants.userEmail) != "")getSP()!!.getString(Constants.userEmail).toString() else "")
        // User ID used as the order ID
        intent.putExtra("pt_order_id", getSP()!!.getInt(Constants.userID).toString())
        // product name
        intent.putExtra("pt_product_name", "Charge his account balance with $amount")
        // Billing Address
        intent.putExtra("pt_address_billing", "Saudi Arabia")
        // City
        intent.putExtra("pt_city_billing", "Riaydh")
        // State or Province
        intent.putExtra("pt_state_billing", "KSA")
        // 3-letter code for the country
        intent.putExtra("pt_country_billing", "SAU")
        // Post code or ZIP code
        intent.putExtra("pt_postal_code_billing", "11564")
        // Shipping Address
        intent.putExtra("pt_address_shipping", "Riyadh, Saudi Arabia")
        // Shipping City
        intent.putExtra("pt_city_shipping", "Riaydh")
        // Shipping State
        intent.putExtra("pt_state_shipping", "KSA")
        // 3-letter code for the country
        intent.putExtra("pt_country_shipping", "SAU")
        // Shipping Postal Code
        intent.putExtra("pt_postal_code_shipping", "11564")
        // Pay button color
        intent.putExtra("pay_button_color", "#3ABFFD")
        // Tokenization disabled
        intent.putExtra("pt_is_tokenization", false)
        // Start the payment page
        startActivityForResult(intent, 1000)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1000) {
                val response = data!!.getStringExtra("pt_response_code") // transaction response code
                val result = data.getStringExtra("pt_result") // transaction result message
                val transactionID = data.getStringExtra("pt_transaction_id") // transaction id
                if (response == "100" && result == "Approved") {
                    Log.e("Tag", response)
                    Log.e("Tag", transactionID)
                    Constants.addBalance(applicationContext,amount)
                }
            }
        }
    }
}
