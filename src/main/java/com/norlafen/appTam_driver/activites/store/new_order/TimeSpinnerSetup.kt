/*
 * Prepares the time spinner on a NewOrderActivity. It presets the activity's selected time and id
 * from the first entry of Constants.timesList, taking the label in the current language. It then
 * binds an adapter over that list and installs a listener that writes later selections back into
 * the same activity.
 */
package com.norlafen.appTam_driver.activites.store.new_order

import android.widget.Spinner

import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.adapters.TimeSpinnersDropDownAdapter
import com.norlafen.appTam_driver.utils.Constants
import com.norlafen.appTam_driver.utils.LocaleHelper

class TimeSpinnerSetup(internal val activity: NewOrderActivity) : Runnable {

    override fun run() {
        // When the list is empty, the preset is skipped and the activity keeps its previous
        // selectedTime and selectedTimeID.
        if (Constants.timesList.size > 0){
            val context = activity.applicationContext
            val selectedLang = LocaleHelper.getLanguage(context)
            if (selectedLang!!.contains("ar")) {
                activity.selectedTime = Constants.timesList[0].time_ar
                activity.selectedTimeID = Constants.timesList[0].id
            } else {
                activity.selectedTime = Constants.timesList[0].time_en
                activity.selectedTimeID = Constants.timesList[0].id
            }
        }
        // Only the activity's own list is reversed; the adapter below is built from
        // Constants.timesList, whose order is unchanged.
        activity.timesList = activity.timesList.reversed().toMutableList()
        val adapter = TimeSpinnersDropDownAdapter(activity.applicationContext,
            Constants.timesList
        )
        val spTime = activity.findViewById<Spinner>(R.id.timeSpinner)
        spTime.adapter = adapter
        spTime.onItemSelectedListener = TimeSpinnerSelectionListener(this)
    }
}
