/*
 * Whenever the spinner selection changes, copies the Arabic label and id at that position in
 * Constants.timesList into the owner's activity; onNothingSelected leaves both values unchanged.
 */
package com.norlafen.appTam_driver.activites.store.new_order

import android.view.View
import android.widget.AdapterView

import com.norlafen.appTam_driver.utils.Constants

class TimeSpinnerSelectionListener (private val owner: TimeSpinnerSetup) :
    AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        owner.activity.selectedTime = Constants.timesList[position].time_ar
        owner.activity.selectedTimeID = Constants.timesList[position].id
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {

    }
}
