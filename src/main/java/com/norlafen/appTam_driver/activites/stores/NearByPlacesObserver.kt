/*
 * Handles one page of nearby places per onNext, using StoresActivity's lists as shared state.
 * allStoresList gathers every place seen, and storesList holds the ones that pass the type filter.
 * Each page either asks the activity for the next page or ends by building a StoresAdapter and
 * posting a runnable to the main thread. currentLatLng must be set before any page arrives.
 */
package com.norlafen.appTam_driver.activites.stores

import android.view.View

import com.google.android.gms.maps.model.LatLng
import com.norlafen.appTam_driver.adapters.StoresAdapter
import com.norlafen.appTam_driver.models.PlacesModel
import com.norlafen.appTam_driver.utils.Constants

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/**
 * Takes the nearby-places pages for StoresActivity: each page is merged into the activity's lists
 * and filtered by the selected type; after the last page the stores are shown nearest first.
 */
internal class NearByPlacesObserver(val storesActivity: StoresActivity, val view: View?) :
    Observer<PlacesModel> {

    override fun onSubscribe(d: Disposable) {
        // Stored on the activity so the running request can be disposed from there.
        storesActivity.disposable = d
    }

    override fun onNext(t: PlacesModel) {
        // Both branches compute the same distance and sort the types ascending; they differ only
        // in the comparator class they use.
        if (storesActivity.selectedType == "") {
            for (place in t.results) {
                // Distance from the current position; currentLatLng!! throws if it is still null.
                place.distance = storesActivity.getDistance(
                    storesActivity.currentLatLng!!,
                    LatLng(place.geometry.location.lat, place.geometry.location.lng)
                ).toDouble()
                // For example, types ["store", "food"] become ["food", "store"].
                place.types = place.types.sortedWith(NearByPlacesObserverAllTypesNameComparator<String>()).toMutableList()
                storesActivity.allStoresList.add(place)
            }
        } else {
            for (place in t.results) {
                place.distance = storesActivity.getDistance(
                    storesActivity.currentLatLng!!,
                    LatLng(place.geometry.location.lat, place.geometry.location.lng)
                ).toDouble()
                place.types = place.types.sortedWith(NearByPlacesObserverSelectedTypeNameComparator<String>()).toMutableList()
                storesActivity.allStoresList.add(place)
            }
        }
        // Keeps the first place for each geometry value, so a place held from an earlier page wins
        // over a repeat.
        storesActivity.allStoresList = storesActivity.allStoresList.distinctBy { it.geometry }.toMutableList()
        // Saves the whole accumulated list on every page, not just the new results.
        storesActivity.saveStores(storesActivity.allStoresList)

        // With no type selected every category but "all" counts, otherwise only the selected type.
        for (place in storesActivity.allStoresList) {
            if (storesActivity.selectedType == "") {
                if (Constants.categoriesList.any { it.name_ar != "الكل" && place.types.contains(it.type) })
                    storesActivity.storesList.add(place)
            } else if (place.types.contains(storesActivity.selectedType)) {
                storesActivity.storesList.add(place)
            }
        }
        // The loop above re-adds every matching place on each page, so this dedupe keeps
        // storesList free of repeats.
        storesActivity.storesList = storesActivity.storesList.distinctBy { it.geometry }.toMutableList()

        // When searchPage equals indexpage, paging ends here even if next_page_token is set.
        if (storesActivity.searchPage != storesActivity.indexpage) {
            if (t.next_page_token != null) {
                storesActivity.getNearByPlaces(t.next_page_token, view)
            } else {
                // Farthest first, then reversed: the nearest store leads.
                storesActivity.storesList = storesActivity.storesList
                    .sortedWith(NearByPlacesObserverNoNextPageDistanceComparator<Any>()).reversed().toMutableList()
                // Only this path adds to Constants.allStoresList_; the page-limit path below does
                // not.
                Constants.allStoresList_.addAll(storesActivity.storesList)
                val adapter = StoresAdapter(storesActivity.storesList, storesActivity.applicationContext, storesActivity.currentLatLng!!, storesActivity)
                storesActivity.runOnUiThread(NearByPlacesObserverNoNextPageRunnable(this, adapter))
            }
        } else {
            storesActivity.storesList = storesActivity.storesList
                .sortedWith(NearByPlacesObserverPageLimitDistanceComparator<Any>()).reversed().toMutableList()
            val adapter = StoresAdapter(storesActivity.storesList, storesActivity.applicationContext, storesActivity.currentLatLng!!, storesActivity)
            storesActivity.runOnUiThread(NearByPlacesObserverPageLimitRunnable(this, adapter))
        }
    }

    override fun onError(e: Throwable) {
        // Only the loading view is hidden; places merged from earlier pages stay in the lists.
        storesActivity.runOnUiThread { view?.visibility = View.GONE }
    }

    override fun onComplete() {
    }
}
