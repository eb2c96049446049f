/*
 * Shows a text page whose toolbar title comes from the "pageTitle" intent extra; the "isFromTerms"
 * extra picks either the policy or the privacy text of Constants.aboutData for the body.
 */
package com.norlafen.appTam_driver.activites.web

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.classes.BaseActivity
import com.norlafen.appTam_driver.utils.Constants

class WebActivity : BaseActivity() {

    var isFromTerms = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        setup()
    }

    fun setup() {
        findViewById<Button>(R.id.menu_btn).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.toolbarTitle).text = intent.getStringExtra("pageTitle")

        // A missing extra counts as false, so the privacy text is shown.
        isFromTerms = intent.getBooleanExtra("isFromTerms",false)

        if (isFromTerms == true) {
            // If aboutData is null, the text is set to null and the view shows nothing.
            findViewById<TextView>(R.id.txtView).text = Constants.aboutData?.policy
        } else {
            findViewById<TextView>(R.id.txtView).text = Constants.aboutData?.privacy

        }
    }

}
