/*
 * Run on the UI thread when NextPlacesPageConsumer stops paging because searchPage equals
 * indexpage. It ends the loading state by hiding loadingLayout and any consumer view, stopping the
 * dots and showing relativeLayout3.
 */
package com.norlafen.appTam_driver.activites.main.fragments

import android.view.View
import android.widget.RelativeLayout

import com.norlafen.appTam_driver.R
import com.udevel.widgetlab.TypingIndicatorView

class HideLoadingPageLimitRunnable<T>(private val consumer: NextPlacesPageConsumer<T>): Runnable {


    /**
     * A null consumer.view is skipped, but storesFragment.view must exist.
     */
    override fun run() {
        if (consumer.view != null) {
            consumer.view.visibility = View.GONE
        }

        consumer.storesFragment.view!!.findViewById<RelativeLayout>(R.id.loadingLayout).visibility =
            View.GONE
        consumer.storesFragment.view!!.findViewById<TypingIndicatorView>(R.id.typing).stopDotAnimation()
        consumer.storesFragment.view!!.findViewById<RelativeLayout>(R.id.relativeLayout3).visibility =
            View.VISIBLE

    }
}
