/*
 * Processes one page of nearby-place results and decides whether to fetch another. Each page is
 * written to Firestore, and every result gets its distance from storesFragment.currentLatLng and
 * joins allStoresList, which is deduplicated by geometry and saved. storesList then collects the
 * stores matching the chosen type, or any listed category when none is chosen. While searchPage
 * differs from indexpage and a next_page_token exists, the next page is requested and accept stops
 * there. Otherwise storesList is sorted nearest first and a runnable ending the loading state is
 * posted.
 */
package com.norlafen.appTam_driver.activites.main.fragments

import android.view.View

import com.google.android.gms.maps.model.LatLng
import com.norlafen.appTam_driver.adapters.StoresAdapter
import com.norlafen.appTam_driver.models.PlacesModel
import com.norlafen.appTam_driver.utils.Constants
import com.norlafen.appTam_driver.utils.FirestoreDataBase

import io.reactivex.functions.Consumer

class NextPlacesPageConsumer<T> (
    val storesFragment : StoresFragment
,val view: View?) : Consumer<PlacesModel> {


    override fun accept(placesModel: PlacesModel) {

        // Null or empty pages are not written to Firestore.
        if (placesModel.results != null) {
            if (placesModel.results.size > 0) {
                FirestoreDataBase.createNewPlaces(
                    placesModel
                )

            }
        }
        // Unlike the all-stores consumer, every result on the page is measured and added,
        // whichever branch runs.
        if (storesFragment.selectedType==""){

            for (item in placesModel.results){
                // The !! throws if no current position is set.
                val currentLatLng = storesFragment.currentLatLng!!
                item.distance = storesFragment.getDistance(
                    currentLatLng,
                    LatLng(item.geometry.location.lat, item.geometry.location.lng)
                )
                storesFragment.allStoresList.add(item)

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

        // Saves the fragment's accumulated list, not just this page.
        storesFragment.saveStores(storesFragment.allStoresList)

        if (storesFragment.selectedType==""){


            // A store matching several categories is added once per match, and the distinctBy
            // below collapses those copies.
            for (item in Constants.categoriesList) {
                // The entry whose name_ar equals this literal is skipped. Every other category
                // adds the stores whose types list contains its type.
                if (item.name_ar!="الكل") {
                    for (item2 in storesFragment.allStoresList) {
                        if (item2.types.contains(item.type)) {
                            storesFragment.storesList.add(item2)
                        }
                    }
                }
            }
        }else{
            for (item2 in storesFragment.allStoresList) {
                // contains uses equality, so a store already collected from an earlier page is not
                // added again.
                if (!storesFragment.storesList.contains(item2)){
                    if (item2.types.contains(storesFragment.selectedType)) {
                        storesFragment.storesList.add(item2)


                    }
                }
            }
        }
        val distinctElements2 = storesFragment.storesList.distinctBy { it.geometry }
        storesFragment.storesList = distinctElements2.toMutableList()

        if (storesFragment.searchPage!=storesFragment.indexpage ){
            if (placesModel.next_page_token!=null) {

                // Returns before sorting or touching the UI, so the loading views stay visible
                // after this call.
                storesFragment.getNearByPlaces(placesModel.next_page_token,view)

                return

            }else
            {
                storesFragment.storesList =
                storesFragment.storesList.sortedWith(NoNextPageDistanceDescending())
                    .toMutableList()
                storesFragment.storesList.reverse()
                val distinctElements2 = storesFragment.storesList.distinctBy { it.geometry }
                storesFragment.storesList = distinctElements2.toMutableList()

                // Here the whole sorted list is appended to Constants.allStoresList_, while the
                // page-limit branch below leaves that shared list unchanged.
                Constants.allStoresList_.addAll(storesFragment.storesList)

                val adapter = StoresAdapter(storesFragment.storesList,storesFragment.requireActivity().applicationContext,storesFragment.currentLatLng!!,storesFragment.requireActivity())

                storesFragment.requireActivity().runOnUiThread( HideLoadingNoNextPageRunnable(this))
            }
        } else
        {
            // Reached when searchPage equals indexpage, even if a next_page_token exists.
            storesFragment.storesList =
                storesFragment.storesList.sortedWith(PageLimitDistanceDescending())
                    .toMutableList()
            storesFragment.storesList.reverse()
            val distinctElements2 = storesFragment.storesList.distinctBy { it.geometry }
            storesFragment.storesList = distinctElements2.toMutableList()

            val adapter = StoresAdapter(storesFragment.storesList,storesFragment.requireActivity().applicationContext,storesFragment.currentLatLng!!,storesFragment.requireActivity())

            storesFragment.requireActivity().runOnUiThread( HideLoadingPageLimitRunnable(this))
        }

    }

}
