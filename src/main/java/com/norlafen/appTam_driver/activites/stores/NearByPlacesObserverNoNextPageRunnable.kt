/*
 * Installs the given StoresAdapter on the storesRecyclerView of the observer's activity and hides
 * the observer's view, if one was given. It touches Android views, so it must run on the main
 * thread.
 */
package com.norlafen.appTam_driver.activites.stores

import android.view.View
import androidx.recyclerview.widget.RecyclerView

import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.adapters.StoresAdapter

internal class NearByPlacesObserverNoNextPageRunnable(
    private val observer: NearByPlacesObserver,
    private val storesAdapter: StoresAdapter
) :
    Runnable {
    override fun run() {
        val recyclerView: RecyclerView = observer.storesActivity.findViewById(R.id.storesRecyclerView)
        recyclerView.adapter = storesAdapter
        observer.view?.visibility = View.GONE

    }

}
