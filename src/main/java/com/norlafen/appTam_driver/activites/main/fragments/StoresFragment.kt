/*
 * Finds places near the device through the places client, shows them as stores and reports them to
 * the app's server. onStart connects a GoogleApiClient once fine location is granted, asking for
 * it otherwise. onConnected passes the last known location, or a later fix, to onLocationChanged,
 * whose first call starts nearestStores when categories are loaded. Each places request takes the
 * next number in placesRequest, and NearByPlacesConsumer and NextPlacesPageConsumer handle the
 * pages. Completion binds the stores list only for the newest request. Categories arrive through
 * categoriesReceiver, which is registered in onViewCreated and removed in onDestroyView.
 */
package com.norlafen.appTam_driver.activites.main.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.search.SearchActivity
import com.norlafen.appTam_driver.activites.stores.StoresActivity
import com.norlafen.appTam_driver.adapters.CategoriesAdapter
import com.norlafen.appTam_driver.adapters.StoresAdapter
import com.norlafen.appTam_driver.classes.NotificationCenter
import com.norlafen.appTam_driver.classes.NotificationType
import com.norlafen.appTam_driver.models.PlaceResult
import com.norlafen.appTam_driver.models.StoresModel
import com.norlafen.appTam_driver.utils.APIClient
import com.norlafen.appTam_driver.utils.Constants
import com.norlafen.appTam_driver.utils.LocaleHelper

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.concurrent.TimeUnit

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * Customer home: the categories and services from the server (shown by CategoriesReceiver) and
 * the nearby stores from the places search, nearest first. A category tap searches that type again.
 */
class StoresFragment : Fragment(), GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * The app's own server, used by saveStores.
     */
    val client by lazy {
        APIClient.create(requireActivity().applicationContext)
    }
    /**
     * Separate client for the nearby-places search and its following pages.
     */
    val placesClient by lazy {
        APIClient.createPlaces()
    }
    /**
     * Holds only the newest places request; onDestroyView disposes it.
     */
    var disposable: Disposable? = null

    /**
     * Pages are followed while these differ and a next_page_token comes back.
     */
    var searchPage = 4
    var indexpage = 1

    /**
     * The selected category's place type; "" means every category.
     */
    var selectedType = ""
    /**
     * Null until the first fix. nearestStores and showStores dereference it with !!, so neither
     * may run before onLocationChanged.
     */
    var currentLatLng: LatLng? = null
    var allStoresList: MutableList<PlaceResult> = mutableListOf()
    var storesList: MutableList<PlaceResult> = mutableListOf()
    var categoriesAdapter: CategoriesAdapter? = null

    /**
     * Numbers the places requests, so that only the last page of a chain fills the stores list.
     */
    private var placesRequest = 0
    private var mGoogleApiClient: GoogleApiClient? = null
    /**
     * Holds this fragment; it is registered and removed together with the fragment's view.
     */
    private val categoriesReceiver = CategoriesReceiver(this)
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private val PERMISSION_ID = 43

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Built before the view exists; onStart connects it once fine location is granted.
        mGoogleApiClient = GoogleApiClient.Builder(requireActivity().applicationContext)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API).build()
        return inflater.inflate(R.layout.fragment_stores, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = requireActivity().applicationContext
        view.findViewById<RecyclerView>(R.id.categoriesRecyclerView).layoutManager =
            LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        view.findViewById<RecyclerView>(R.id.servicesRecyclerView).layoutManager =
            LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        view.findViewById<RecyclerView>(R.id.storesRecyclerView).layoutManager =
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        view.findViewById<ImageButton>(R.id.searchBtn).setOnClickListener {
            startActivity(Intent(activity, SearchActivity::class.java))
        }
        // All stores of the selected category, from the places already found here.
        view.findViewById<Button>(R.id.showAllBtn).setOnClickListener {
            val intent = Intent(activity, StoresActivity::class.java)
            // The "selectedType" extra is passed even when empty, the every-category case;
            // coordinates are added only once a fix exists.
            intent.putExtra("selectedType", selectedType)
            if (currentLatLng != null) {
                intent.putExtra("userLat", currentLatLng!!.latitude)
                intent.putExtra("userLng", currentLatLng!!.longitude)
            }
            startActivity(intent)
        }

        NotificationCenter().addObserver(requireActivity(), NotificationType.categoriesLoaded, categoriesReceiver)
        // Shows the lists already loaded, or asks Constants.getCategories for them once.
        if (Constants.categoriesList.size > 0 && Constants.servicesList.size > 0)
            // The receiver is called directly with an empty Intent, so its work must not depend on
            // the intent's contents.
            categoriesReceiver.onReceive(requireActivity(), Intent())
        else
            Constants.getCategories(requireActivity().applicationContext)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregisters through a new NotificationCenter instance and cancels the newest places
        // request.
        NotificationCenter().removeObserver(requireActivity(), categoriesReceiver)
        if (disposable != null)
            disposable!!.dispose()
    }

    override fun onStart() {
        super.onStart()
        // requestPermissions on the fragment sends the answer to this fragment's
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(requireActivity().applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mGoogleApiClient!!.connect()
        } else {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), PERMISSION_ID)
        }
    }

    override fun onStop() {
        super.onStop()
        if (mGoogleApiClient!!.isConnected) {
            mGoogleApiClient!!.disconnect()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // A grant connects the client. A denial leaves it unconnected, so there is no location and
        // no stores.
        if (requestCode == PERMISSION_ID && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mGoogleApiClient!!.connect()
        }
    }

    /**
     * Connection only happens after fine location was found granted in onStart or
     * onRequestPermissionsResult.
     */
    @SuppressLint("MissingPermission")
    override fun onConnected(bundle: Bundle?) {
        val location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient)
        if (location != null) {
            onLocationChanged(location)
        } else {
            // With no last known location, high-accuracy updates go to onLocationChanged, and only
            // the first fix there starts a search.
            val locationRequest = LocationRequest.create()
            locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this)
        }
    }

    override fun onConnectionSuspended(i: Int) {
        // A suspended connection is reopened right away.
        mGoogleApiClient!!.connect()
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        // Failures are only logged; no search starts.
        println("Connection failed. Error: " + connectionResult.errorCode)
    }

    /**
     * The first fix starts the search, unless the categories are not loaded yet: then
     * CategoriesReceiver starts it.
     */
    override fun onLocationChanged(location: Location) {
        // For example, the first call finds currentLatLng null, so firstFix is true and the search
        // starts if categories are loaded; every later call only moves currentLatLng.
        val firstFix = currentLatLng == null
        currentLatLng = LatLng(location.latitude, location.longitude)
        if (firstFix && Constants.categoriesList.size > 0) {
            nearestStores(null)
        }
    }

    /**
     * First page of the nearby search for selectedType around currentLatLng.
     */
    fun nearestStores(view: View?) {
        // The search language is "ar" when the stored language contains "ar", otherwise "en".
        val lang =
            if ((LocaleHelper.getLanguage(requireActivity().applicationContext))!!.contains("ar")) "ar" else "en"
        // Each request takes the next number. If request 5 is followed by a page request numbered
        // 6 before it completes, the completion of 5 no longer matches, and only 6 shows the
        // stores.
        val request = ++placesRequest
        // The position goes as one "lat,lng" string, along with 5000, false, the maps key and
        // selectedType. A failure hides only the row spinner passed in as view.
        disposable = placesClient.getNearByPlaces(
            "${currentLatLng!!.latitude},${currentLatLng!!.longitude}", lang, 5000,
            false, Constants.GOOGLEMAPSAPIKEY, selectedType
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(NearByPlacesConsumer<Any>(this, view), Consumer<Throwable> { view?.visibility = View.GONE },
                Action { if (request == placesRequest) showStores() })
    }

    /**
     * A page token is not accepted as soon as it is returned, so the next page waits 1.5 s.
     */
    fun getNearByPlaces(pageToken: String, view: View?) {
        val request = ++placesRequest
        // Later pages send only the key and the page token; the same numbering decides whether
        // completion shows the stores.
        disposable = placesClient.getNearByPlaces(Constants.GOOGLEMAPSAPIKEY, pageToken)
            .delaySubscription(1500, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(NextPlacesPageConsumer<Any>(this, view), Consumer<Throwable> { view?.visibility = View.GONE },
                Action { if (request == placesRequest) showStores() })
    }

    /**
     * A category was picked (selectedType is set and the lists are empty): its row spinner shows
     * until the search for that type is done.
     */
    fun filterData(view: View) {
        // The spinner is made visible before the search, and the error handler hides it again.
        view.visibility = View.VISIBLE
        nearestStores(view)
    }

    private fun showStores() {
        // A new StoresAdapter is bound over storesList each time, with currentLatLng, which must
        // be set.
        requireView().findViewById<RecyclerView>(R.id.storesRecyclerView).adapter =
            StoresAdapter(storesList, requireActivity().applicationContext, currentLatLng!!, requireActivity())
    }

    /**
     * Sends the places to the server, each with the id of the last category its types match.
     */
    @SuppressLint("CheckResult")
    fun saveStores(list: List<PlaceResult>) {
        // For example, a place with types cafe and restaurant, checked against categories cafe (id
        // 3) then restaurant (id 5), gets 5. A place matching none gets 0.
        val storesList_ = ArrayList<StoresModel>()
        for (store in list) {
            var catId = 0
            for (selectedCat in Constants.categoriesList) {
                if (store.types.contains(selectedCat.type))
                    catId = selectedCat.id
            }
            // The place name fills all four name arguments, and the coordinates are sent as
            // strings.
            storesList_.add(
                StoresModel(
                    store.name, store.name, store.name,
                    store.name, catId.toString(), store.geometry.location.lat.toString(),
                    store.geometry.location.lng.toString(),
                    store.place_id
                )
            )
        }
        // Fire and forget: the Disposable is not kept, and both the result and any error are
        // dropped.
        client.saveStores("application/json", storesList_)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ res -> }, { error -> })
    }

    /**
     * Straight-line distance in kilometres as a Double: 1500 m from Location.distanceTo gives 1.5.
     */
    fun getDistance(latLng1: LatLng, latLng2: LatLng): Double {
        val locA = Location("point A")
        val locB = Location("point B")
        locA.latitude = latLng1.latitude
        locA.longitude = latLng1.longitude
        locB.latitude = latLng2.latitude
        locB.longitude = latLng2.longitude
        return (locA.distanceTo(locB) / 1000).toDouble()
    }
}
