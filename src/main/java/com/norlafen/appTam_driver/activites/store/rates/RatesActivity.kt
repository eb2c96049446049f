/*
 * Shows a list of rates handed over by the screen that opened it. onCreate inflates the layout and
 * calls setup, which wires the toolbar, reads the "storeRates" extra into ratesList and then gives
 * that list to a vertical RecyclerView adapter, so the extra must be read before the adapter is
 * built.
 */
package com.norlafen.appTam_driver.activites.store.rates

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.adapters.RatesAdapter
import com.norlafen.appTam_driver.classes.BaseActivity
import com.norlafen.appTam_driver.models.Rate

class RatesActivity : BaseActivity() {

    /**
     * Starts empty so the list shows no rows when the extra cannot be read.
     */
    var ratesList = mutableListOf<Rate>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rates)

        setup()
    }

    fun setup() {
        // This toolbar button closes the screen rather than opening a menu.
        findViewById<Button>(R.id.menu_btn).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.toolbarTitle).apply {
            text = getString(R.string.rates)
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        }

        // The store image is hidden on this screen.
        findViewById<ImageView>(R.id.storeImg).visibility = View.GONE

        try {
            ratesList = intent.getSerializableExtra("storeRates") as MutableList<Rate>
        } catch (e: Exception) {
            // Keep the empty list when the extra is missing or not a list of rates
        }

        findViewById<RecyclerView>(R.id.ratesRecyclerView).also {
            it.layoutManager = LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false)
            it.adapter = RatesAdapter(ratesList, applicationContext)
        }
    }
}
