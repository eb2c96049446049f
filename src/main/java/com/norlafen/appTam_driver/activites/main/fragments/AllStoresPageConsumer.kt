/*
 * Handles one page of nearby-place results for the all-stores view. The page is written through
 * FirestoreDataBase, and each kept place gets its distance from storesFragment.currentLatLng
 * before joining the fragment's allStoresList. storesList is then rebuilt from that list, nearest
 * first with one store per geometry. Stores not yet in Constants.allStoresList_ are appended to
 * it, that shared list is saved, and HideLoadingAllStoresRunnable is posted to the UI thread. The
 * fragment's fields are read and replaced directly, so currentLatLng must be set before accept
 * runs.
 */
package com.norlafen.appTam_driver.activites.main.fragments

import android.view.View

import com.google.android.gms.maps.model.LatLng
import com.norlafen.appTam_driver.adapters.StoresAdapter
import com.norlafen.appTam_driver.models.PlacesModel
import com.norlafen.appTam_driver.utils.Constants
import com.norlafen.appTam_driver.utils.FirestoreDataBase

import io.reactivex.functions.Consumer

class AllStoresPageConsumer<T> (
    val storesFragment : StoresFragment
    ,val view: View?
) : Consumer<PlacesModel> {


    override fun accept(placesModel: PlacesModel) {

        // Pages with a null or empty result list are not written to Firestore.
        if (placesModel.results != null) {
            if (placesModel.results.size > 0) {
                FirestoreDataBase.createNewPlaces(
                    placesModel
                )

            }
        }

        var i = 0
        if (storesFragment.selectedType==""){

            // without a selected type only the first results are taken
            for (item in placesModel.results){
                // i counts every result, so only indexes 0 to 5 are kept: at most six places per
                // page, and later results are skipped but still counted.
                if (i<=5) {
                    // The !! throws if the fragment has no current position yet.
                    val currentLatLng = storesFragment.currentLatLng!!
                    item.distance = storesFragment.getDistance(
                        currentLatLng,
                        LatLng(item.geometry.location.lat, item.geometry.location.lng)
                    )
                    storesFragment.allStoresList.add(item)
                }
                i++

            }
        }else
        {
            for (item in placesModel.results){
                val currentLatLng = storesFragment.currentLatLng!!
                item.distance = storesFragment.getDistance(
                    currentLatLng,
                    LatLng(item.geometry.location.lat, item.geometry.location.lng)
                )
                storesFragment.allStoresList.add(item)


            }
        }
        // keep only the first store found at each location
        val distinctElements = storesFragment.allStoresList.distinctBy { it.geometry }
        storesFragment.allStoresList = distinctElements.toMutableList()



        // A descending sort followed by reverse leaves storesList nearest first, for example 0.4,
        // 1.2, 3.0.
        storesFragment.storesList =
            storesFragment.allStoresList.sortedWith(AllStoresDistanceDescending())
                .toMutableList()
        storesFragment.storesList.reverse()
        val distinctElements2 = storesFragment.storesList.distinctBy { it.geometry }
        storesFragment.storesList = distinctElements2.toMutableList()


        // Only the stores not in the shared list yet are added, so earlier pages are not added again.
        Constants.allStoresList_.addAll(storesFragment.storesList.filter { s -> Constants.allStoresList_.none { it.geometry == s.geometry } })
        // Saves the whole shared list, which grows with each page's new stores, rather than just this page.
        storesFragment.saveStores(Constants.allStoresList_)


        val adapter = StoresAdapter(storesFragment.storesList,storesFragment.requireActivity().applicationContext,storesFragment.currentLatLng!!,storesFragment.requireActivity())

        // runOnUiThread runs the view changes on the main thread.
        storesFragment.requireActivity().runOnUiThread( HideLoadingAllStoresRunnable(this))

    }

}
