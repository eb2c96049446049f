/*
 * Fills the stores screen's two lists when a broadcast arrives: a services list and a categories
 * list, both read from shared Constants state and bound to RecyclerViews found in the
 * StoresFragment's view. An empty list is not bound; Constants.getCategories is called with the
 * application context instead. Service taps open NewOrderActivity for a logged-in user, or
 * LoginActivity otherwise. Category taps record the chosen type in Constants and on the fragment,
 * clear the fragment's store lists and, once a location is known, ask the fragment to filter
 * again.
 */
package com.norlafen.appTam_driver.activites.main.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.store.new_order.NewOrderActivity
import com.norlafen.appTam_driver.activites.user.auth.LoginActivity
import com.norlafen.appTam_driver.adapters.CategoriesAdapter
import com.norlafen.appTam_driver.adapters.ServicesAdapter
import com.norlafen.appTam_driver.utils.Constants
import com.norlafen.appTam_driver.utils.LocaleHelper
import com.norlafen.appTam_driver.utils.MyPreferenceManager

/**
 * Holds the fragment for its whole life; every view lookup goes through requireActivity or
 * requireView, which throw if the fragment is detached or has no view.
 */
class CategoriesReceiver (private val storesFragment: StoresFragment) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any exception here, including those from requireActivity or requireView, is caught and
        // dropped, so a broadcast arriving while the fragment is detached does nothing. The click
        // listeners run later, outside this try.
        try{
            if (Constants.servicesList.size > 0){
                val servicesList = Constants.servicesList
                val servicesAdapter = ServicesAdapter(servicesList, storesFragment.requireActivity(),
                    object : ServicesAdapter.servicesAdapterClickListener {
                        override fun onBtnClick(position: Int) {
                            val sharedPreferences = MyPreferenceManager(storesFragment.requireActivity().applicationContext)
                            if (sharedPreferences.getBoolean(Constants.isLogged())){
                                val intent = Intent(storesFragment.activity as Context , NewOrderActivity::class.java)
                                val language = LocaleHelper.getLanguage(storesFragment.requireActivity().applicationContext)!!
                                // The match is a substring test: a stored language of "ar" picks
                                // name_ar, while "en" falls through to name_en.
                                val storeName = if (language.contains("ar")) {
                                    Constants.servicesList[position].name_ar
                                } else {
                                    Constants.servicesList[position].name_en
                                }

                                val storeDetails = if (language.contains("ar")) {
                                    Constants.servicesList[position].description_ar
                                } else {
                                    Constants.servicesList[position].description_en
                                }
                                intent.putExtra("storeName" , storeName)
                                intent.putExtra("storeDetails" , storeDetails)
                                intent.putExtra("fromServices" , true)
                                // The service id travels under the "modal" key, alongside
                                // fromServices set to true.
                                intent.putExtra("modal" , Constants.servicesList[position].id)
                                // Coordinates are added only when the fragment has a location, so
                                // these extras may be absent.
                                if (storesFragment.currentLatLng != null) {
                                    intent.putExtra("userLat", storesFragment.currentLatLng!!.latitude)
                                    intent.putExtra("userLng", storesFragment.currentLatLng!!.longitude)
                                }

                                storesFragment.startActivity(intent)
                                storesFragment.requireActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                            }else{
                                val intent = Intent(storesFragment.activity as Context , LoginActivity::class.java)
                                (storesFragment.startActivity(intent))
                                storesFragment.requireActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                            }
                        }
                    })
                storesFragment.requireView().findViewById<RecyclerView>(R.id.servicesRecyclerView).apply {
                    adapter = servicesAdapter
                }
            }else{
                Constants.getCategories(storesFragment.requireActivity().applicationContext)
            }
            if (Constants.getCategoriesList().size > 0){
                storesFragment.categoriesAdapter = CategoriesAdapter(Constants.getCategoriesList(), storesFragment.requireActivity().applicationContext,
                    object : CategoriesAdapter.categoriesAdapterClickListener {
                        //a click on a category filters the stores by its type
                        override fun onBtnClick(position: Int, view: View) {

                            Constants.setSelectedCategory(Constants.getCategoriesList()[position].type)
                            Constants.setSelectedCategory_(Constants.getCategoriesList()[position])
                            storesFragment.selectedType = Constants.getCategoriesList()[position].type
                            // Both lists are replaced with empty ones because NearByPlacesConsumer
                            // appends to them; without this, stores from the previous category
                            // would stay.
                            storesFragment.storesList = mutableListOf()
                            storesFragment.allStoresList = mutableListOf()
                            // Filtering is skipped without a location, since the distance step in
                            // NearByPlacesConsumer dereferences currentLatLng with !!.
                            if (storesFragment.currentLatLng != null){
                                storesFragment.filterData(view)
                            }

                        }
                    })
                storesFragment.requireView().findViewById<RecyclerView>(R.id.categoriesRecyclerView).apply {
                    adapter = storesFragment.categoriesAdapter
                }
                // The first nearby search runs only once a location is known, with null passed for
                // the view.
                if (storesFragment.currentLatLng != null) {
                    storesFragment.nearestStores(null)
                }
            }else{
                Constants.getCategories(storesFragment.requireActivity().applicationContext)
            }
        }catch (e :Exception){

        }
    }
}
