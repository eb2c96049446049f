/*
 * Shows the stores for one category, or for every category except one, near a position passed in
 * the launching intent. setup() reads the intent and sets the title, then filterData() builds
 * storesList from the shared Constants.allStoresList_ cache. filterData() orders the list with
 * checkPriority(), binds it to a StoresAdapter and geocodes each row through loopList(). When the
 * cache is too small, getNearByPlaces() and requestNearByPlaces() fetch pages from the places
 * service and merge them into the shared Constants lists. These methods share allStoresList,
 * storesList and disposable, so a later request overwrites what an earlier one left.
 */
package com.norlafen.appTam_driver.activites.stores

import android.annotation.SuppressLint
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.model.LatLng
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.adapters.StoresAdapter
import com.norlafen.appTam_driver.classes.BaseActivity
import com.norlafen.appTam_driver.models.PlaceResult
import com.norlafen.appTam_driver.models.StoresModel
import com.norlafen.appTam_driver.utils.APIClient
import com.norlafen.appTam_driver.utils.Constants
import com.norlafen.appTam_driver.utils.LocaleHelper

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_stores.*

import java.util.Locale

class StoresActivity : BaseActivity() {
    /**
     * Holds only the most recent subscription; each request replaces it.
     */
    var disposable: Disposable? = null
    /**
     * Built on first use, because applicationContext is not ready before onCreate.
     */
    val client by lazy {
        APIClient.create(applicationContext)
    }
    var searchPage = 4
    var indexpage = 1
    val placesClient by lazy {
        APIClient.createPlaces()
    }
    var selectedType = ""

    /**
     * Working copy of the shared store cache, deduplicated by geometry.
     */
    var allStoresList: MutableList<PlaceResult> = mutableListOf()
    /**
     * Stores actually shown; row positions in the adapter match indexes in this list.
     */
    var storesList: MutableList<PlaceResult> = mutableListOf()
    /**
     * Position read from the intent; StoresAdapter receives it non-null, so it must be set before
     * any adapter is built.
     */
    var currentLatLng: LatLng? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stores)
        setup()
    }

    /**
     * Must run after setContentView, since it touches the synthetic view references.
     */
    fun setup() {
        menu_btn.setOnClickListener {
            finish()
        }
        storesRecyclerView.layoutManager = LinearLayoutManager(
            applicationContext,
            LinearLayoutManager.VERTICAL,
            false
        )

        // An empty selectedType means "all categories"; any other value restricts the list to
        // Constants.selectedCategory_.
        selectedType = intent.getStringExtra("selectedType")
        // A missing extra yields 0.0, so the position falls back to latitude and longitude zero.
        val userLat = intent.getDoubleExtra("userLat", 0.0)
        val userLng = intent.getDoubleExtra("userLng", 0.0)

        currentLatLng = LatLng(userLat, userLng)

        toolbarTitle.textAlignment = View.TEXT_ALIGNMENT_VIEW_START

        if (Constants.selectedCategory_ != null)
            // Uses the Arabic name when the locale string contains "ar"; otherwise uses the
            // English name, falling back to Arabic when name_en is null.
            toolbarTitle.text =
                if ((LocaleHelper.getLanguage(applicationContext))!!.contains("ar"))
                    Constants.selectedCategory_!!.name_ar
                else
                    Constants.selectedCategory_!!.name_en
                        ?: Constants.selectedCategory_!!.name_ar

        storeImg.visibility = View.GONE

        filterData()
    }

    /**
     * Rebuilds storesList entirely from the cache, with no network call.
     */
    fun filterData() {
        // distinctBy keeps the first store for each geometry value, so duplicates that share a
        // location collapse to one.
        allStoresList = Constants.allStoresList_.distinctBy { s -> s.geometry }.toMutableList()

        storesList = mutableListOf()

        // With no selected type, every category except the one whose name_ar equals the fixed
        // literal is tried in turn. A store with a category object matches by id; otherwise it
        // matches when its types contain the category's type. A store that matches two categories
        // is added twice until the distinctBy below.
        if (selectedType == "") {
            for (selectedCat in Constants.categoriesList.filter { s -> s.name_ar != "الكل" }) {
                for (store in allStoresList) {
                    if (store.category != null) {
                        if (store.category.id == selectedCat.id) {
                            storesList.add(store)
                        }
                    } else
                        if (store.types.contains(selectedCat.type)) {
                            storesList.add(store)
                        }
                }
            }
        } else
            for (store in allStoresList) {
                // With a selected type, matching uses Constants.selectedCategory_'s id or type
                // rather than the selectedType string.
                if (store.category != null)
                {
                    if (Constants.selectedCategory_ != null)
                        if (store.category.id == Constants.selectedCategory_!!.id)
                            storesList.add(store)
                } else
                if (store.types.contains(Constants.selectedCategory_!!.type))
                    storesList.add(store)
            }


        // Descending then reversed leaves ascending priority, for example 3,1,2 → 3,2,1 → 1,2,3;
        // checkPriority reorders this list again.
        storesList =
            storesList.sortedByDescending { x -> x.priority }.toMutableList().reversed().toMutableList()

        storesList = storesList.distinctBy { s -> s.geometry }.toMutableList()

        // The adapter is created only for a non-empty list; otherwise the empty message replaces
        // the RecyclerView.
        if (storesList.size > 0) {
            checkPriority()

            val storesAdapter = StoresAdapter(
                storesList, applicationContext, currentLatLng!!, this
            )
            storesRecyclerView.adapter = storesAdapter
        } else {
            noStoresTxt.visibility = View.VISIBLE
            storesRecyclerView.visibility = View.GONE
        }

        // Geocoding starts only after the adapter exists, because getAddressName notifies
        // storesRecyclerView.adapter.
        if (storesList.size > 0)
            loopList(storesList)
    }

    /**
     * Serves from the cache when Constants.allStoresList_ has more than 8 entries and filtering
     * leaves more than 15 stores; in every other case it falls through to requestNearByPlaces with
     * the same arguments.
     */
    @SuppressLint("CheckResult")
    private fun getNearByPlaces(
        location: String,
        radius: Int? = 1000,
        sensor: Boolean? = true,
        pageToken: String = "",
        view: View? = null
    ) {
        try {
            if (Constants.allStoresList_.size > 8) {
                allStoresList = Constants.allStoresList_.distinctBy { s -> s.geometry }.toMutableList()

                storesList = mutableListOf()

                // This if/else covers only the collection loops; the sorting and the size check
                // below run for both branches.
                if (selectedType == "") {
                    for (selectedCat in Constants.categoriesList.filter { s -> s.name_ar != "الكل" }) {
                        for (store in allStoresList) {
                            if (store.types.contains(selectedCat.type)) {
                                storesList.add(store)
                            }
                        }
                    }
                } else
                    for (store in allStoresList) {
                        if (store.types.contains(selectedType))
                            storesList.add(store)
                    }


                    storesList =
                        storesList.sortedByDescending { x -> x.priority }.toMutableList().reversed()
                            .toMutableList()

                    storesList = storesList.distinctBy { s -> s.geometry }.toMutableList()

                    // Above 15 stores the list is shown directly. runOnUiThread lets this path run
                    // even when the method is entered from a non-UI thread.
                    if (storesList.size > 15) {
                        checkPriority()

                        val storesAdapter = StoresAdapter(
                            storesList, applicationContext,
                            currentLatLng!!, this
                        )
                        runOnUiThread {
                            storesRecyclerView.adapter = storesAdapter
                            if (view != null) view.visibility = View.GONE
                        }
                    } else
                        requestNearByPlaces(location, radius, sensor, pageToken, view)
            } else
                requestNearByPlaces(location, radius, sensor, pageToken, view)
        } catch (ex: Exception) {
        }
    }

    /**
     * Requests the first page of nearby places of the selected category's type, in Arabic or
     * English to match the app locale.
     */
    fun requestNearByPlaces(
        location: String, radius: Int? = 1000, sensor: Boolean? = true,
        pageToken: String = "", view: View?
    ) {
        val lang =
            if ((LocaleHelper.getLanguage(applicationContext))!!.contains("ar")) "ar" else "en"

        // An empty selectedCategory is normalised to null before the request.
        if (Constants.selectedCategory == "")
            Constants.selectedCategory = null

        disposable = placesClient.getNearByPlaces(
            location, lang, radius,
            sensor, Constants.GOOGLEMAPSAPIKEY, Constants.selectedCategory_!!.type
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { res ->

                    allStoresList = Constants.allStoresList_.toMutableList()

                    // New results are merged into a fresh copy of the cache, so the cache list
                    // object is not changed until the write-back below.
                    allStoresList.addAll(res.results)

                    allStoresList =
                        allStoresList.distinctBy { s -> s.geometry }.toMutableList()

                    // Ascending then reversed gives descending priority, so priorities 1,3,2 end
                    // as 3,2,1.
                    allStoresList =
                        allStoresList.sortedBy { x -> x.priority }.toMutableList().reversed()
                            .toMutableList()

                    // The merged list is written back so later screens and the page-token overload
                    // start from it.
                    Constants.allStoresList = allStoresList.toMutableList()

                    if (allStoresList.size > 0) {
                        if (view != null) view.visibility = View.GONE
                    }

                    // While the service returns a next page token, it waits 1500 ms on the
                    // observing thread and hands the token to the two-argument getNearByPlaces.
                    // Only the last page reaches the filtering and display branch below.
                    if (!res.next_page_token.isNullOrEmpty()) {
                        Thread.sleep(1500)
                        getNearByPlaces(res.next_page_token, view)
                    } else
                        if (allStoresList.count() == 0) {
                            noStoresTxt.visibility = View.VISIBLE
                            storesRecyclerView.visibility = View.GONE
                        } else {
                            allStoresList =
                                allStoresList.distinctBy { s -> s.geometry }.toMutableList()

                            allStoresList =
                                allStoresList.sortedBy { x -> x.priority }.toMutableList()
                                    .reversed().toMutableList()

                            Constants.allStoresList = allStoresList.toMutableList()

                            storesList = mutableListOf()

                            // Here matching is by types only, unlike filterData, which also
                            // matches by category id.
                            if (selectedType == "") {
                                for (selectedCat in Constants.categoriesList.filter { s -> s.name_ar != "الكل" }) {
                                    for (store in allStoresList) {
                                        if (store.types.contains(selectedCat.type))
                                            storesList.add(store)
                                    }
                                }
                            } else
                                for (store in allStoresList) {
                                    if (store.types.contains(selectedType))
                                        storesList.add(store)
                                }
                            storesList =
                                storesList.sortedBy { x -> x.priority }.toMutableList()
                                    .reversed().toMutableList()

                            storesList = storesList.distinctBy { s -> s.geometry }.toMutableList()

                            if (storesList.size > 0) {
                                checkPriority()

                                val storesAdapter = StoresAdapter(
                                    storesList, applicationContext, currentLatLng!!, this
                                )
                                storesRecyclerView.adapter = storesAdapter
                                if (view != null) view.visibility = View.GONE
                            } else {
                                noStoresTxt.visibility = View.VISIBLE
                                storesRecyclerView.visibility = View.GONE
                                if (view != null) view.visibility = View.GONE
                            }
                            if (storesList.size > 0)
                                loopList(storesList)
                        }
                },
                { error ->
                    getNearByPlaces(location, radius, sensor, pageToken, view)
                }
            )
    }

    /**
     * Fetches one follow-up page by token and appends it to Constants.allStoresList. It rebuilds
     * storesList from the allStoresList field, but it assigns no adapter; only the empty message
     * and the loading view change.
     */
    @SuppressLint("CheckResult")
    internal fun getNearByPlaces(pageToken: String, view: View?) {
        try {
            disposable =
                placesClient.getNearByPlaces(Constants.GOOGLEMAPSAPIKEY, pageToken)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { res ->
                            Constants.allStoresList.addAll(res.results)

                            // Dedup by geometry, then ascending priority; the reversal used in
                            // requestNearByPlaces is not applied here.
                            Constants.allStoresList = Constants.allStoresList.distinctBy { s -> s.geometry }.toMutableList()

                             Constants.allStoresList = Constants.allStoresList.sortedBy { x -> x.priority }.toMutableList()

                            storesList = mutableListOf()

                            if (selectedType == "") {
                                for (selectedCat in Constants.categoriesList.filter { s -> s.name_ar != "الكل" }) {
                                    for (store in allStoresList) {
                                        if (store.types.contains(selectedCat.type))
                                            storesList.add(store)
                                    }
                                }
                            } else
                                for (store in allStoresList) {
                                    if (store.types.contains(selectedType))
                                        storesList.add(store)
                                }
                            storesList =
                                storesList.sortedBy { x -> x.priority }.toMutableList()

                            storesList = storesList.distinctBy { s -> s.geometry }.toMutableList()

                            // The empty message appears only when this was the last page (token
                            // null) and no store matched.
                            if (res.next_page_token == null) {
                                if (storesList.count() == 0) {
                                    noStoresTxt.visibility = View.VISIBLE
                                    storesRecyclerView.visibility = View.GONE
                                }
                            }

                            if (view != null) view.visibility = View.GONE
                        },
                        { error ->
                            getNearByPlaces(pageToken, view)
                        }
                    )
        } catch (ex: Exception) {
        }
    }

    /**
     * Converts places into StoresModel records and posts them as JSON; success and error results
     * are both ignored.
     */
    internal fun saveStores(list: List<PlaceResult>) {
        val storesModels = mutableListOf<StoresModel>()
        for (store in list) {
            var catId = 0
            // The category id stays 0 unless the category list has more than one entry. When
            // several categories match, the last one in categoriesList wins, because later matches
            // overwrite catId.
            if (Constants.categoriesList.size > 1) {
                for (selectedCat in Constants.categoriesList) {
                    if (store.types.contains(selectedCat.type))
                        catId = selectedCat.id
                }
            }
            storesModels.add(
                StoresModel(
                    store.name, store.name, store.name,
                    store.name, catId.toString(), store.geometry.location.lat.toString(),
                    store.geometry.location.lng.toString(),
                    store.place_id
                )
            )

        }

        disposable = client.saveStores(
            "application/json",
            storesModels
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { res ->

                },
                { error ->
                }
            )
    }

    /**
     * Returns the straight-line distance in kilometres: Location.distanceTo gives metres, so 2500
     * m becomes 2.5.
     */
    internal fun getDistance(latLng1: LatLng, latLng2: LatLng): Float {
        val locA = Location("point A")
        val locB = Location("point B")

        locA.latitude = latLng1.latitude
        locA.longitude = latLng1.longitude
        locB.latitude = latLng2.latitude
        locB.longitude = latLng2.longitude

        val distance = locA.distanceTo(locB)// in meters

        return (distance / 1000)
    }

    /**
     * Stores with positive priority go first in ascending priority, followed by the rest in
     * ascending distance. For example, priorities 2,0,1 with the zero-priority store at 4 km give
     * the order: priority 1, priority 2, then the 4 km store.
     */
    fun checkPriority() {
        val priorityStores = mutableListOf<PlaceResult>()
        val otherStores = mutableListOf<PlaceResult>()

        for (store in storesList)
            if (store.priority > 0)
                priorityStores.add(store)
            else
                otherStores.add(store)

        val sortedPriorityStores = priorityStores.sortedByDescending { x -> x.priority }.toMutableList()
            .reversed().toMutableList()

        val sortedOtherStores = otherStores.sortedByDescending { x -> x.distance }.toMutableList()
            .reversed().toMutableList()

        // The other stores form the base list and the priority stores are inserted at index 0, so
        // they come before it.
        storesList = sortedOtherStores.toMutableList()

        storesList.addAll(0, sortedPriorityStores.toMutableList())
    }

    /**
     * The counter n is the row index, which matches the row only because the list passed in is
     * storesList itself.
     */
    fun loopList(list: MutableList<PlaceResult>) {
        var n = 0
        for (store in list) {
            getAddressName(LatLng(store.geometry.location.lat, store.geometry.location.lng), n)
            n += 1
        }
    }

    /**
     * Looks up one address per call, synchronously on the calling thread, and stores it as the
     * row's vicinity.
     */
    private fun getAddressName(latLng: LatLng, index: Int) {
        try {
            val latitude = latLng.latitude
            val longitude = latLng.longitude

            if (Geocoder.isPresent()) {
                val geocoder = Geocoder(this, Locale.getDefault())
                val addresses = geocoder.getFromLocation(latitude, longitude, 1)
                if (addresses.isNotEmpty()) {
                    addresses[0].getAddressLine(0)
                    addresses[0].getAddressLine(1)
                    val city = addresses[0].locality
                    val state = addresses[0].adminArea
                    val country = addresses[0].countryName
                    val postalCode = addresses[0].postalCode
                    val knownName = addresses[0].featureName

                    // The bounds check matters because storesList can be replaced between
                    // scheduling and running this lookup.
                    if (index < storesList.size) {
                        storesList[index].vicinity = "$knownName, $city, $state, $country"

                        val storesAdapter =
                            storesRecyclerView.adapter!!
                        storesAdapter.notifyItemChanged(index)
                    }
                } else {
                    if (index < storesList.size) {
                        storesList[index].vicinity = ""
                    }
                }
            }
            // After the last index, the whole adapter is refreshed once so rows without an address
            // also redraw.
            if (index == storesList.size - 1) {
                try {
                    val storesAdapter =
                        storesRecyclerView.adapter!!
                    storesAdapter.notifyDataSetChanged()
                } catch (e: Exception) {
                }
            }
        } catch (ex: Exception) {
            // If the lookup throws, the row gets an empty vicinity, and the final refresh still
            // runs for the last index.
            if (index < storesList.size) {
                storesList[index].vicinity = ""
            }
            if (index == storesList.size - 1) {
                try {
                    val storesAdapter =
                        storesRecyclerView.adapter!!
                    storesAdapter.notifyDataSetChanged()
                } catch (e: Exception) {
                }
            }
        }
    }
}
