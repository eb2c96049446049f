// Stand-in for the PayTabs payment screen (billing): answers that the payment was not made.
package com.paytabs.paytabs_sdk.payment.ui.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class PayTabActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val answer = Intent()
        answer.putExtra("pt_response_code", "0")
        answer.putExtra("pt_result", "Not paid")
        answer.putExtra("pt_transaction_id", "")
        setResult(RESULT_OK, answer)
        finish()
    }
}
