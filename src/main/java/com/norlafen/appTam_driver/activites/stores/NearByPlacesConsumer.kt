/*
 * Handles one page of a nearby-places response and updates the activity's shared lists. A
 * non-empty page goes to FirestoreDataBase. Each result gets its distance from the activity's
 * current location and is merged into allStoresList, which is deduplicated by geometry and saved.
 * Results are then filtered by category into storesList. If more pages are wanted and a
 * next_page_token exists, the activity is asked for the next page and nothing else happens here.
 * Otherwise the list is prioritized, sorted nearest first and shown through a new StoresAdapter on
 * the UI thread.
 */
package com.norlafen.appTam_driver.activites.stores

import android.view.View
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.model.LatLng
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.adapters.StoresAdapter
import com.norlafen.appTam_driver.models.PlacesModel
import com.norlafen.appTam_driver.utils.Constants
import com.norlafen.appTam_driver.utils.FirestoreDataBase

import io.reactivex.functions.Consumer

internal class NearByPlacesConsumer<T>(val storesActivity: StoresActivity, val view : View?) :
    Consumer<PlacesModel> {
    override fun accept(t: PlacesModel) {
        // Only pages with at least one result are sent to Firestore.
        if (t.results != null  && t.results.size > 0) {
            FirestoreDataBase.createNewPlaces(t)
        }


        // Both branches fill allStoresList the same way, so the selected type does not limit what
        // is merged there.
        if (storesActivity.selectedType  == "") {
            t.results.forEach {
                // A null currentLatLng or a missing lat or lng on a result throws here.
                it.distance = storesActivity.getDistance(storesActivity.currentLatLng!!,  LatLng(it?.geometry?.location?.lat!!,  it.geometry.location?.lng!!)).toDouble()
                storesActivity.allStoresList.add(it)
            }
        }else {
             t.results.forEach {
                it.distance = storesActivity.getDistance(storesActivity.currentLatLng!!,  LatLng(it?.geometry?.location?.lat!!,  it.geometry.location?.lng!!)).toDouble()
                 storesActivity.allStoresList.add(it)
            }

        }


        // distinctBy keeps the first entry for each geometry, so a store already held from an
        // earlier page wins over its repeat.
        storesActivity.allStoresList = storesActivity.allStoresList.distinctBy {
            it.geometry
        }.toMutableList()
        storesActivity.saveStores(storesActivity.allStoresList)



        if (storesActivity.selectedType  == "") {
            // With no selected type, a store is added once for each matching category other than
            // the "الكل" entry. For example, a store whose types match two categories is added
            // twice, and the distinctBy below collapses it to one.
            Constants.categoriesList.forEach { category ->
                if (category.name_ar != "الكل") {
                    storesActivity.allStoresList.forEach {
                        if (it.types.contains(category.type)) {
                            storesActivity.storesList.add(it)
                        }
                    }
                }

            }
        }else{
            storesActivity.allStoresList.forEach {
                // Skips stores already in the list by equality; the geometry dedup below also
                // catches equal locations held as different objects.
                if (!storesActivity.storesList.contains(it)){
                    if (it.types.contains(storesActivity.selectedType)) {
                        storesActivity.storesList.add(it)
                    }
                }
            }
        }

        storesActivity.storesList = storesActivity.storesList.distinctBy {
            it.geometry
        }.toMutableList()



        // Paging continues only while searchPage differs from indexpage; when they are equal, the
        // results so far are shown even if a token remains.
        if (storesActivity.searchPage != storesActivity.indexpage) {
            if (t.next_page_token != null) {
                storesActivity.getNearByPlaces(t.next_page_token, view)
            } else {
                storesActivity.checkPriority()
                // Sorting descending and then reversing gives ascending distance. For example, 5,
                // 1, 3 becomes 5, 3, 1 and then 1, 3, 5.
                storesActivity.storesList = storesActivity.storesList.sortedByDescending { it.distance }.reversed().toMutableList()
                // Dedup runs again after checkPriority and sorting, keeping the first, and so
                // nearest, entry per geometry.
                storesActivity.storesList = storesActivity.storesList.distinctBy {
                    it.geometry
                }.toMutableList()
                // Only this branch appends the final list to Constants.allStoresList_.
                Constants.allStoresList_.addAll(storesActivity.storesList)
                val adapter = StoresAdapter(storesActivity.storesList,storesActivity.applicationContext,storesActivity.currentLatLng!!,storesActivity)

                // Views are touched only inside runOnUiThread, since Android views must be changed
                // on the main thread.
                storesActivity.runOnUiThread {
                    val recyclerView: RecyclerView = storesActivity.findViewById(R.id.storesRecyclerView)
                    recyclerView.adapter = adapter
                    view?.visibility = View.GONE
                }
            }
        } else {
            storesActivity.checkPriority()
            storesActivity.storesList = storesActivity.storesList.sortedByDescending { it.distance }.reversed().toMutableList()
            storesActivity.storesList = storesActivity.storesList.distinctBy {
                it.geometry
            }.toMutableList()
            val adapter = StoresAdapter(storesActivity.storesList,storesActivity.applicationContext,storesActivity.currentLatLng!!,storesActivity)
            storesActivity.runOnUiThread {
                val recyclerView: RecyclerView = storesActivity.findViewById(R.id.storesRecyclerView)
                recyclerView.adapter = adapter
                view?.visibility = View.GONE
            }


        }
    }

}
