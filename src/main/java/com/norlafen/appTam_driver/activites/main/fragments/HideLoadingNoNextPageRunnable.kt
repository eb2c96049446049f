/*
 * Run on the UI thread once NextPlacesPageConsumer gets a page without a next_page_token. It hides
 * the consumer's view, if any, and loadingLayout, stops the typing dots and shows relativeLayout3.
 */
package com.norlafen.appTam_driver.activites.main.fragments

import android.view.View
import android.widget.RelativeLayout

import com.norlafen.appTam_driver.R
import com.udevel.widgetlab.TypingIndicatorView

class HideLoadingNoNextPageRunnable<T>(private val consumer: NextPlacesPageConsumer<T>): Runnable {


    override fun run() {
        if (consumer.view != null) {
            consumer.view.visibility = View.GONE
        }

        // Each lookup uses view!!, which throws once the fragment's view is gone.
        consumer.storesFragment.view!!.findViewById<RelativeLayout>(R.id.loadingLayout).visibility =
            View.GONE
        consumer.storesFragment.view!!.findViewById<TypingIndicatorView>(R.id.typing).stopDotAnimation()
        consumer.storesFragment.view!!.findViewById<RelativeLayout>(R.id.relativeLayout3).visibility =
            View.VISIBLE

    }
}
