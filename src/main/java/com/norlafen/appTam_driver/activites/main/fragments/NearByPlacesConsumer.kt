/*
 * Handles one page of a nearby-places response for StoresFragment, with all state kept in the
 * fragment's fields. Each result gets its distance from the fragment's current location and is
 * appended to allStoresList, which is then collapsed by geometry. storesList is filled from it by
 * the selected category type, or by every category type when none is selected, and allStoresList
 * is saved. If more pages are allowed and a next page token exists, the next page is requested;
 * otherwise storesList is sorted nearest first, collapsed by geometry, and the loading views are
 * hidden on the UI thread.
 */
package com.norlafen.appTam_driver.activites.main.fragments

import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.RelativeLayout

import com.google.android.gms.maps.model.LatLng
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.adapters.StoresAdapter
import com.norlafen.appTam_driver.models.PlaceResult
import com.norlafen.appTam_driver.models.PlacesModel
import com.norlafen.appTam_driver.utils.Constants
import com.udevel.widgetlab.TypingIndicatorView

import io.reactivex.functions.Consumer

//calls when we get the Response From Near by places api
internal class NearByPlacesConsumer<T : Any>(
    private val storesFragment: StoresFragment,
    private val view: View?
) :
    Consumer<PlacesModel> {
    /**
     * Requires storesFragment.currentLatLng to be set; the !! in the distance calls throws
     * otherwise.
     */
    override fun accept(placesModel: PlacesModel) {

        // An empty selectedType means no category is chosen; both branches compute the distance
        // and append each result the same way, and only the order of steps differs.
        if (storesFragment.selectedType == ""){

            //set stores Data
            for (placeResult in placesModel.results){
                placeResult.distance=storesFragment.getDistance(
                    storesFragment.currentLatLng!!,
                    LatLng(placeResult.geometry.location.lat,placeResult.geometry.location.lng)
                )

                val placeTypes = placeResult.types
                // Types are sorted alphabetically in place; the contains checks below do not
                // depend on this order.
                if (placeTypes.size > 1) {
                    placeTypes.sortBy { it }
                }
                storesFragment.allStoresList.add(placeResult)

            }
        }else{

            for (placeResult in placesModel.results){
                val placeTypes = placeResult.types
                if (placeTypes.size > 1) {
                    placeTypes.sortBy { it }
                }

                placeResult.distance=storesFragment.getDistance(
                    storesFragment.currentLatLng!!,
                    LatLng(placeResult.geometry.location.lat,placeResult.geometry.location.lng)
                )
                storesFragment.allStoresList.add(placeResult)

            }
        }




        // Results from this page are merged with ones already held, so entries are collapsed by
        // geometry, keeping the first occurrence.
        storesFragment.allStoresList = storesFragment.allStoresList.distinctBy { it.geometry }.toMutableList()


        if(storesFragment.selectedType == "") {
            // Without a selected type, a store is kept once for each category type it matches,
            // except the category whose Arabic name equals the literal here; a store matching two
            // categories is added twice and collapsed later by the distinctBy on geometry.
            for(data in Constants.getCategoriesList()){
                if (data.name_ar != "الكل"){
                    for (result in storesFragment.allStoresList){
                        if (result.types.contains(data.type)){
                            storesFragment.storesList.add(result)
                        }
                    }
                }
            }
        }else{
            for (result in storesFragment.allStoresList){
                // This check uses PlaceResult equality and skips results already kept from earlier
                // pages.
                if (!storesFragment.storesList.contains(result)){

                    if (result.types.contains(storesFragment.selectedType)) {
                        storesFragment.storesList.add(result)
                    }
                }
            }
        }

        //توحيد عناصر المحلات في الكائن
        storesFragment.allStoresList = storesFragment.allStoresList.distinctBy { it.geometry }.toMutableList()
        //تحديث البيانات
        storesFragment.saveStores(storesFragment.allStoresList)

        // While the page counter differs from indexpage and a next_page_token exists, the next
        // page is requested with the same view instead of finishing.
        if (storesFragment.searchPage != storesFragment.indexpage) {
            if (placesModel.next_page_token != null) {
                storesFragment.getNearByPlaces(placesModel.next_page_token, view)
            } else {
                // Sorting descending and then reversing leaves the nearest store first: distances
                // 5, 1, 3 become 5, 3, 1 and then 1, 3, 5.
                storesFragment.storesList = storesFragment.storesList.sortedWith(DistanceDescendingComparator<PlaceResult>()).toMutableList()
                storesFragment.storesList = storesFragment.storesList.reversed().toMutableList()
                //توحيد عناصر المحلات المحددة حسب اختيار الاصناف في الكائن
                storesFragment.storesList = storesFragment.storesList.distinctBy { it.geometry }.toMutableList()
                // Appends to the shared Constants list, which is not cleared here. The page-limit
                // branch below does not append to it.
                Constants.allStoresList_.addAll(storesFragment.storesList)
                val storesAdapter = StoresAdapter(
                    storesFragment.storesList,
                    storesFragment.requireActivity().applicationContext,
                    storesFragment.currentLatLng!!,
                    storesFragment.requireActivity()
                )

                // runOnUiThread moves the view changes to the main thread whichever thread
                // delivers this result; the loading views are hidden and the list container is
                // shown.
                storesFragment.requireActivity().runOnUiThread {
                    view?.visibility = GONE
                    storesFragment.requireView().findViewById<RelativeLayout>(R.id.loadingLayout).visibility = GONE
                    storesFragment.requireView().findViewById<TypingIndicatorView>(R.id.typing).stopDotAnimation()
                    storesFragment.requireView().findViewById<RelativeLayout>(R.id.relativeLayout3).visibility = VISIBLE
                }
            }
        }else{
            // At the page limit the list is finished with what has been collected, without
            // requesting next_page_token.
            storesFragment.storesList = storesFragment.storesList.sortedWith(DistanceDescendingComparator<PlaceResult>()).toMutableList()
            storesFragment.storesList = storesFragment.storesList.reversed().toMutableList()
            //توحيد عناصر المحلات المحددة حسب اختيار الاصناف في الكائن
            storesFragment.storesList = storesFragment.storesList.distinctBy { it.geometry }.toMutableList()
            val storesAdapter = StoresAdapter(
                storesFragment.storesList,
                storesFragment.requireActivity().applicationContext,
                storesFragment.currentLatLng!!,
                storesFragment.requireActivity()
            )

            storesFragment.requireActivity().runOnUiThread {
                view?.visibility = GONE
                storesFragment.requireView().findViewById<RelativeLayout>(R.id.loadingLayout).visibility = GONE
                storesFragment.requireView().findViewById<TypingIndicatorView>(R.id.typing).stopDotAnimation()
                storesFragment.requireView().findViewById<RelativeLayout>(R.id.relativeLayout3).visibility = VISIBLE
            }
        }
    }

}
