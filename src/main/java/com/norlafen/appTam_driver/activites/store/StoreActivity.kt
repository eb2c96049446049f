/*
 * Shows one store's detail screen: header images, open state, rates, branches, a map with store
 * and user markers and a driving route, and a product list whose items can be added to an order
 * with quantities and addons. setup reads the store name, images, coordinates and a PlaceResult
 * from the intent. A positive store_id loads details and rates from the app's own API; otherwise
 * the Places SDK is queried and the menu is hidden. onMapReady adds the markers, frames both
 * points and then requests directions, which draw into the shared options polyline. The
 * add-product panel edits product and quantity, getTotal recomputes the order total after each add
 * or close, and page or list scrolling keeps the category strip in step.
 */
package com.norlafen.appTam_driver.activites.store

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.location.Location
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Dash
import com.google.android.gms.maps.model.Dot
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.OpeningHours
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.maps.android.PolyUtil
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.store.locations.StoreLocationActivity
import com.norlafen.appTam_driver.activites.store.rates.RatesActivity
import com.norlafen.appTam_driver.adapters.StoreListAdapter
import com.norlafen.appTam_driver.classes.BaseActivity
import com.norlafen.appTam_driver.classes.NotificationCenter
import com.norlafen.appTam_driver.classes.NotificationType
import com.norlafen.appTam_driver.models.Branche
import com.norlafen.appTam_driver.models.PlaceResult
import com.norlafen.appTam_driver.models.Rate
import com.norlafen.appTam_driver.models.StoreFullData
import com.norlafen.appTam_driver.models.StoreList
import com.norlafen.appTam_driver.models.StoreProduct
import com.norlafen.appTam_driver.utils.APIClient
import com.norlafen.appTam_driver.utils.Constants
import com.norlafen.appTam_driver.utils.LocaleHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_store.*
import java.io.Serializable
import java.util.Arrays

/**
 * Implements OnMapReadyCallback so setup can pass itself to getMapAsync, which later calls
 * onMapReady.
 */
class StoreActivity : BaseActivity(), OnMapReadyCallback {
    /**
     * Holds only the latest subscription, because getStoreDetails, getStoreRates and getDirections
     * each overwrite it.
     */
    var disposable: Disposable?=null
     lateinit var store_Name: String
     /**
      * Quantity in the add-product panel. 0 means none chosen yet, which addProductBtn turns into
      * 1; closing or adding resets it to 0.
      */
     var quantity: Int=0
     lateinit var storeImgUrl: String
     /**
      * Product being edited in the add-product panel. It is null after the panel is closed or its
      * product added, so the quantity buttons need it set before they are pressed.
      */
     var product: StoreProduct?=null
    private var mMap: GoogleMap?=null
     lateinit var userLatLng: LatLng
     lateinit var storeLatLng: LatLng
     lateinit var storeData: PlaceResult
    var placeInfo:Place?=null
     /**
      * Categories with their products. addProductBtn marks bought items here, and the page scroll
      * listener flags one entry as selected for the category strip.
      */
     lateinit var storeList: MutableList<StoreList>
     lateinit var storeListAdapter: StoreListAdapter
     /**
      * Starts empty and is replaced by the rates response; viewRatesBtn sends it to RatesActivity.
      */
     var ratesList: List<Rate> = ArrayList()
     lateinit var storeFullData: StoreFullData
     /**
      * Index into the deduplicated branches list, returned by StoreLocationActivity. 0 is the
      * store's own entry, which checkBranches inserts first.
      */
     var selectedBranchIndex: Int = 0
     lateinit var placeOpeningHours: OpeningHours
    private val MAX_ALPHA = 255
    private val PATTERN_DASH_LENGTH = 100
    private val PATTERN_GAP_LENGTH = 50
    private val dot: Dot = Dot()
    private val dash: Dash = Dash(PATTERN_DASH_LENGTH.toFloat())
    private val gap: Gap = Gap(PATTERN_GAP_LENGTH.toFloat())
    // Create a stroke pattern of a dot followed by a gap.
    private val patternDotted = Arrays.asList(dot, gap)
    // Create a stroke pattern of a dash followed by a gap.
    private val patternDashed = Arrays.asList(dash, gap)
    // Create a stroke pattern of a dot followed by a gap, a dot, a dash, and another gap.
    private val patternMixed = Arrays.asList(dot, gap, dot, dash, gap)
    /**
     * Pairs a label resource with a stroke pattern. The null entry draws solid, since
     * PolylineOptions is solid without a pattern. getDirections uses index 1, the dashed pattern.
     */
    private val patterns = listOf(
        R.string.pattern_solid to null,
        R.string.pattern_dashed to patternDashed,
        R.string.pattern_dotted to patternDotted,
        R.string.pattern_mixed to patternMixed
    )
     /**
      * Items added to the order. addProductBtn keeps one entry per product id, and getTotal sums
      * this list.
      */
     var selectedProducts: MutableList<StoreProduct> = mutableListOf()
    /**
     * One polyline shared by the screen: setup sets its colour and width, and getDirections adds
     * the points and pattern before drawing it.
     */
    val options = PolylineOptions()
    /**
     * Used only by getDirections for the route request.
     */
    val client: APIClient by lazy {
        DirectionsClientProvider()
    }

    /**
     * Created once from the application context on first use; serves the store details and rates
     * requests.
     */
    val clientApp: APIClient by lazy {
        APIClient.create(this.applicationContext)
    }
    /**
     * Shows the logo2 drawable while an image loads and lets Glide choose the disk cache mode;
     * every store image load in setup applies it.
     */
    val requestOptions = RequestOptions()
        .placeholder(R.drawable.logo2)
        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store)
        setup()
    }

    fun setup(){
        menu_btn.setOnClickListener {
            finish()
        }
        store_Name = intent.getStringExtra("storeName")
        toolbarTitle.text = store_Name
        storeName.text = store_Name
        storeAdd.text = intent.getStringExtra("storeAdd")
        storeImgUrl = intent.getStringExtra("storeImg")
        Constants.selectedImg = storeImgUrl
        storeData = intent.getSerializableExtra("storeData") as PlaceResult
        // Missing coordinate extras default to 0.0, which puts the point at latitude and longitude
        // zero.
        storeLatLng = LatLng(intent.getDoubleExtra("storeLat", 0.0), intent.getDoubleExtra("storeLng", 0.0))
        userLatLng = LatLng(intent.getDoubleExtra("userLat", 0.0), intent.getDoubleExtra("userLng", 0.0))
        toolbarTitle.textAlignment = View.TEXT_ALIGNMENT_VIEW_START

        // A non-empty photo is used, subject to the default-picture check below. With no photo,
        // the storeImg extra is loaded, or the bundled logo when that extra is empty.
        if (storeData.photo != null && storeData.photo != ""){
            // Default store pictures are replaced by the category image
            var selectedImage: String = if(storeData.photo != "https://images-a.example/public/images/store.png" && storeData.photo != "https://images-b.example/public/images/store.png")
                storeData.photo ?: ""
            else{
                storeData.category?.image ?: ""
            }
            Glide.with(applicationContext)
                .setDefaultRequestOptions(requestOptions)
                .load(selectedImage)
                .transform(CenterCrop(), RoundedCorners(100))
                .into(storeImg)
        }else {
            if (storeImgUrl == "") {
                // inSampleSize 8 decodes the logo at one eighth of its width and height, one
                // sixty-fourth of the pixels.
                val options = BitmapFactory.Options()
                options.inSampleSize = 8
                val bitmap = BitmapFactory.decodeResource(resources, R.drawable.logo2, options)
                val roundedImage = RoundedBitmapDrawableFactory.create(resources, bitmap)
                roundedImage.isCircular = true
                storeImg.setImageDrawable(roundedImage)
            } else {
                Glide.with(applicationContext)
                    .setDefaultRequestOptions(requestOptions)
                    .load(storeImgUrl)
                    .transform(CenterCrop(), RoundedCorners(100))
                    .into(storeImg)
            }
        }
        storeImg.visibility = View.VISIBLE

        // The cast requires R.id.map in activity_store to be a SupportMapFragment. getMapAsync
        // then calls onMapReady on this activity once the map exists.
        var mapFragment = supportFragmentManager
            .findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)

        options.color(ContextCompat.getColor(applicationContext, R.color.colorPrimary))
        options.width(5f)

        // Initialize the SDK
        Places.initialize(applicationContext, Constants.GOOGLEMAPSAPIKEY)

        hoursRecyclerView.layoutManager = LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false)
        categoriesRecyclerView.layoutManager = LinearLayoutManager(applicationContext, LinearLayoutManager.HORIZONTAL, false)
        listRecyclerView.layoutManager = LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false)
        // Lets the product list drive the category strip's position, as handled in
        // recyclerViewOnScrollListener.
        listRecyclerView.addOnScrollListener(recyclerViewOnScrollListener)
        addonsRecyclerView.layoutManager = LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false)

        // A positive store_id means the store comes from the app's own API. A null or non-positive
        // id falls back to Google Places data.
        if (storeData.store_id != null && storeData.store_id!! > 0){
            // A non-empty cover is a path joined to Constants.IMAGES_URL; otherwise the photo URL
            // itself serves as the cover.
            var storeCoverUrl = if(storeData.cover != "") "${Constants.IMAGES_URL }${storeData.cover}" else "${storeData.photo}"
            Glide.with(applicationContext)
                .setDefaultRequestOptions(requestOptions)
                .load(storeCoverUrl)
                .into(storeCover)

            // When a cover exists, the header icon is loaded again from the raw photo. Glide
            // cancels the earlier request into storeImg, so this load wins, without the rounded
            // transform.
            if (storeData.cover != ""){
                Glide.with(applicationContext)
                    .setDefaultRequestOptions(requestOptions)
                    .load(storeData.photo)
                    .into(storeImg)
            }

            storeDescriptionTxt.text = storeData.scope

            // Both requests run at once, and either may finish first.
            getStoreDetails(storeData.store_id!!)
            getStoreRates(storeData.store_id!!)
        }else{
            // Relies on Places.initialize above having run before getPlaceDetails creates its
            // client.
            getPlaceDetails()

            storeMenu.visibility = View.GONE

            if (storeData.opening_hours != null){
                val openingHours = storeData.opening_hours!!
                openingHours.open_now

                // Open keeps the default text colour; closed turns the label red.
                if (openingHours.open_now){
                    openLbl.text = getString(R.string.open)
                }else{
                    openLbl.text = getString(R.string.close)
                    openLbl.setTextColor(ContextCompat.getColor(applicationContext, R.color.redColor))
                }
            }else{
                // Without opening hours the store is shown as closed.
                openLbl.text = getString(R.string.close)
                openLbl.setTextColor(ContextCompat.getColor(applicationContext, R.color.redColor))
            }
        }

        showTimesBtn.setOnClickListener{
            // Toggles the hours list and flips the arrow and label text to match.
            if (hoursRecyclerView.visibility == View.GONE){
                arrowTxt.text = "∧"
                showTimesTxt.text = getString(R.string.hideTimes)
                hoursRecyclerView.visibility = View.VISIBLE
            }else{
                arrowTxt.text = "∨"
                showTimesTxt.text = getString(R.string.show_times)
                hoursRecyclerView.visibility = View.GONE
            }
        }

        // The listener gets this activity so it can read the screen's state when the order button
        // is pressed.
        orderBtn.setOnClickListener(OrderButtonClickListener(this))

        // On a CloseStoreActivity notification, closeStoreActivityReceiver ends this screen.
        NotificationCenter().addObserver(
            this,
            NotificationType.CloseStoreActivity,
            closeStoreActivityReceiver
        )

        // Dismisses the panel without adding anything; getTotal then redraws the total from the
        // unchanged selectedProducts.
        closeViewBtn.setOnClickListener{
            addProductLayout.visibility = View.GONE
            orderBtn.visibility = View.VISIBLE
            listRecyclerView.isClickable = true
            quantity = 0
            product = null
            getTotal()
        }

        // Adding without pressing plus counts as one item.
        addProductBtn.setOnClickListener{
            if (quantity == 0)
                quantity = 1
            product!!.quantity = quantity
            product!!.buy = true

            // Removes any earlier entry with the same id first, so adding a product twice replaces
            // it. For example, re-adding id 7 with quantity 3 leaves a single id 7 entry with
            // quantity 3.
            selectedProducts.removeAll { product -> product.id == this.product!!.id }
            selectedProducts.add(this.product!!)
            // Copies quantity and the buy flag onto every matching product across all categories,
            // so the list shows the item as bought.
            storeList.forEachIndexed { categoryIndex, category ->
                category.products.forEachIndexed { productIndex, product ->
                    if (product.id == this.product!!.id){
                        storeList[categoryIndex].products[productIndex].quantity = quantity
                        storeList[categoryIndex].products[productIndex].buy = true

                        listRecyclerView.adapter?.notifyDataSetChanged()
                    }
                }
            }
            addProductLayout.visibility = View.GONE
            orderBtn.visibility = View.VISIBLE
            listRecyclerView.isClickable = true
            orderBtn.text = getString(R.string.order_now)
            getTotal()
            quantity = 0
            product = null
        }

        addQuantityBtn.setOnClickListener{
            quantity += 1
            productQuantityLbl.text = quantity.toString()

            // Tax is stored as a percentage, so a tax of 15 becomes 0.15.
            val tax = (if (product!!.tax != null) product!!.tax.toDouble() / 100 else 0.0)
            val price = (if (product!!.price != null) product!!.price.toDouble() else 0.0)
            var addonsPrice = 0.0
            product!!.addons.forEach {
                it.details.forEach {
                    if (it.buy)
                    // Each bought addon is charged once per unit; an empty price counts as 0.
                    addonsPrice += if(it.price != null && it.price != "") it.price.toDouble() * quantity else 0.0
                }
            }
            // Example: price 20, tax 15, quantity 2 gives 2 × (0.15 × 20 + 20) = 46. One bought
            // addon at 3 adds 3 × 2 = 6, so the label shows 52.0.
            val totalPrice = quantity * ((tax * price) + price)
            var priceWithAddons = totalPrice + addonsPrice

            productPriceLbl.text = "$priceWithAddons ${getString(R.string.sar)}"
        }

        minusQuantityBtn.setOnClickListener{
            // Quantity never drops below 1, so minus does nothing at 1.
            if(quantity > 1){
                quantity -= 1
                productQuantityLbl.text = quantity.toString()

                val tax = (if (product!!.tax != null) product!!.tax.toDouble() / 100 else 0.0)
                val price = (if (product!!.price != null) product!!.price.toDouble() else 0.0)
                var addonsPrice = 0.0
                product!!.addons.forEach {
                    it.details.forEach {
                        if(it.buy)
                        addonsPrice += if(it.price != null && it.price != "") it.price.toDouble() * quantity else 0.0
                    }
                }
                val totalPrice = quantity * ((tax * price) + price)
                var priceWithAddons = totalPrice + addonsPrice

                productPriceLbl.text = "$priceWithAddons ${getString(R.string.sar)}"
            }
        }

        mainScrollView.viewTreeObserver.addOnScrollChangedListener {
            val scrollX = mainScrollView.scrollX

            // The sticky category strip appears only after the page scrolls more than 250 pixels.
            if(mainScrollView.scrollY > 250)
                categoriesLayout.visibility = View.VISIBLE
            else
                categoriesLayout.visibility = View.GONE

            val verScrollOffset = mainScrollView.computeVerticalScrollOffset()
            val verScrollExtent = mainScrollView.computeVerticalScrollExtent()
            val verScrollRange = mainScrollView.computeVerticalScrollRange()

            println("RecyclerView, scroll percentage: " + "$verScrollOffset $verScrollExtent $verScrollRange")

            // Turns page scroll into a category position. 100 / storeList.size is integer
            // division, giving each category's share of the page. Example: 4 categories (share
            // 25), offset 1500, range 3000, extent 1000 gives 1500 × 100 / 2000 / 25 = 3.0.
            val scrollPercentage = (verScrollOffset * 100.0 / (verScrollRange - verScrollExtent) / (100/storeList.size))

            println("RecyclerView, scroll percentage: $scrollPercentage")

            // A zero divisor gives NaN or infinity; in that case the selection is left unchanged.
            if(!scrollPercentage.isNaN() && !scrollPercentage.isInfinite()) {
                storeList.forEach {
                    it.selected = false
                }

                // Values below 1 select the first category; others step down by one, so 3.0
                // selects index 2.
                var index = if (scrollPercentage < 1)
                    0.0
                else
                    scrollPercentage - 1

                // Clamped to the last category, so the bottom of the page cannot index past the
                // list.
                storeList[index.toInt().coerceAtMost(storeList.size - 1)].selected = true

                // Requires the category adapter to be set before the page scrolls.
                categoriesRecyclerView.adapter!!.notifyDataSetChanged()
            }
        }

        viewRatesBtn.setOnClickListener {
            val intent = Intent(this, RatesActivity::class.java)

            // Tries the list as a Parcelable first. If that cast throws, it sends an ArrayList
            // copy as a Serializable under the same key.
            try {
                intent.putExtra("storeRates", ratesList.toMutableList() as Parcelable)
            } catch (e: Exception) {
                val convertedRatesList = ArrayList<Rate>().apply {
                    addAll(ratesList)
                }
                intent.putExtra("storeRates", convertedRatesList as Serializable)
            }

            startActivity(intent)
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        }

        viewBranchesBtn.setOnClickListener{
            var intent = Intent(this, StoreLocationActivity::class.java)
            try {
                // StoreLocationActivity gets the whole store record. Its result comes back with
                // request code 1200, which onActivityResult handles.
                intent.putExtra("storeBranches", storeFullData as Serializable)
            } catch (e: Exception) {
                intent.putExtra("storeBranches", storeFullData as Serializable)
            }
            startActivityForResult(intent, 1200)
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        }

    }

    /**
     * Recomputes the order total from selectedProducts and shows it, hiding the total bar when it
     * is zero. The result is the sum of each bought product's quantity × price × (1 + tax/100),
     * plus each bought addon's price × its product's quantity.
     */
    fun getTotal(){
        var productsTotal = 0.0
        var addonsTotal = 0.0
        if (selectedProducts.size > 0) {
            selectedProducts.forEach {
                // Only products with buy set add to the product total.
                if (it.buy) {
                    val quantity = it.quantity
                    val tax =
                        if (it.tax != null) it.tax.toDouble() / 100 else 0.0
                    val price =
                        if (it.price != null) it.price.toDouble() else 0.0
                    val result = ((tax * price) + price) * quantity

                    productsTotal += result
                }
            }

            // The addon pass runs over all selected products and adds every addon detail marked as
            // bought.
            selectedProducts.forEach { selectedProduct ->
                if(selectedProduct.addons.size > 0){
                    selectedProduct.addons.forEach {
                        if (it.details.size > 0){
                            it.details.forEach{
                                if (it.buy){
                                    // Example: an addon at 4 on a product with quantity 3 adds 12;
                                    // an empty or null price adds nothing.
                                    val price = if(it.price != null && it.price != "") it.price.toDouble() * selectedProduct.quantity else 0.0
                                    addonsTotal += price
                                }
                            }
                        }
                    }
                }
                println(addonsTotal)
            }
        }

        val total = productsTotal + addonsTotal

        allProductsTotalTxt.text = "$total ${getString(R.string.sar)}"

        // An empty or all-zero order hides the total bar.
        if (total > 0.0)
            totalLayout.visibility = View.VISIBLE
        else
            totalLayout.visibility = View.GONE
    }

    /**
     * Shows the rates section only when the store has at least one rate, with the count and the
     * average on the rating bar.
     */
    private fun getStoreRates(storeId: Int) {
        disposable = clientApp.getStoreRates(storeId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                ratesList = it.rates
                if (it.rateCount > 0){
                    this.ratesLayout.visibility = View.VISIBLE
                    ratesCountLbl.text = it.rateCount.toString()
                    storeRatingBar.rating = it.rate.toFloat()
                }else{
                    this.ratesLayout.visibility = View.GONE
                }

            }, RatesErrorConsumer)
    }

    /**
     * The result goes to GetStoreDetailsConsumer, which gets this activity. A failed request only
     * shows its message in a toast.
     */
    private fun getStoreDetails(storeId: Int) {
        disposable = clientApp.getStoreDetails(storeId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(GetStoreDetailsConsumer(this),
                { Toast.makeText(applicationContext, it.localizedMessage, Toast.LENGTH_LONG).show() })
    }

    /**
     * Adds the store itself as the first branch, removes branches that share coordinates, and
     * shows the branch chosen by selectedBranchIndex with its distance from the user. With no
     * branches, the section is hidden.
     */
    fun checkBranches(){
        if (storeFullData.branches.size>0){
            // The store's own entry is always inserted at index 0. On repeated calls, the
            // deduplication below then drops the older copy with the same coordinates.
            storeFullData.branches.add(
                0, Branche(
                    storeFullData.description_ar,
                    storeFullData.description_en,
                    storeFullData.id,
                    0,
                    storeFullData.lat,
                    storeFullData.lng,
                    storeFullData.name_ar,
                    storeFullData.name_en,
                    null
                )
            )
            // Keep only one branch per location
            val seen = HashSet<Pair<String, String>>()
            val uniqueList = ArrayList<Branche>()

            for (branche in storeFullData.branches) {
                // Coordinates are compared as exact strings. "24.1" and "24.10" count as different
                // places, while a branch at the store's own coordinates is dropped in favour of
                // the store entry.
                val latLngPair = Pair(branche.lat, branche.lng)
                if (seen.add(latLngPair)) {
                    uniqueList.add(branche)
                }
            }
            storeFullData.branches = uniqueList

            this.branchesLayout.visibility = View.VISIBLE

            // selectedBranchIndex indexes the deduplicated list, which is the list sent to
            // StoreLocationActivity.
            branchNameLbl.text =
                if(LocaleHelper.getLanguage(applicationContext)!!.contains("ar"))
                    storeFullData.branches[selectedBranchIndex].name_ar
                else
                    storeFullData.branches[selectedBranchIndex].name_en

            // Branch coordinates are strings that must parse as numbers here.
            val lati = storeFullData.branches[selectedBranchIndex].lat.toDouble()
            val longi = storeFullData.branches[selectedBranchIndex].lng.toDouble()
            val dis = getDistance(userLatLng, LatLng(lati, longi))
            // Two decimals: 1.534 km shows as 1.53.
            val truncated = String.format("%.2f", dis)
            branchFarFromLbl.text = "${getString(R.string.far_from_you)} $truncated ${getString(R.string.km)}"
        }else{
            this.branchesLayout.visibility = View.GONE
        }
    }

    /**
     * Returns the straight-line distance in kilometres. Location.distanceTo gives metres, so 1534
     * m becomes 1.534.
     */
    private fun getDistance(latLng1: LatLng, latLng2: LatLng): Float {
        val locationA = Location("point A")
        locationA.latitude = latLng1.latitude
        locationA.longitude = latLng1.longitude
        val locationB = Location("point B")
        locationB.latitude = latLng2.latitude
        locationB.longitude = latLng2.longitude

        return locationA.distanceTo(locationB) / 1000
    }

    /**
     * Fetches opening hours, photos, id, position, name and types for the PlaceResult's place_id.
     * PlaceDetailsSuccessListener gets this activity to receive the result.
     */
    fun getPlaceDetails(){
        // Create the Places client.
        val placesClient = Places.createClient(this)

        // Define a Place ID.
        val placeId = storeData.place_id

        // Specify the fields to return.
        val placeFields = listOf(Place.Field.OPENING_HOURS, Place.Field.PHOTO_METADATAS, Place.Field.ID, Place.Field.LAT_LNG, Place.Field.NAME, Place.Field.TYPES)

        // Construct a request object, passing the place ID and fields array.
        val request = FetchPlaceRequest.newInstance(placeId, placeFields)

        placesClient.fetchPlace(request)
            .addOnSuccessListener(PlaceDetailsSuccessListener(this))
            .addOnFailureListener(PlaceDetailsFailureListener)

    }

    /**
     * Stores the map for getDirections, then adds both markers, centres the camera on the store
     * and animates it to fit both points, and finally requests the route.
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        mMap = googleMap

        // Marker icons are rendered asynchronously, so each marker is added only when its icon is
        // ready, possibly after the camera moves.
        getMarkerIcon(applicationContext, R.drawable.ic_store_marker_img, store_Name) {
            val markerOptions = MarkerOptions()
                .position(storeLatLng)
                .icon(it)
                .draggable(false)

            googleMap!!.addMarker(markerOptions)
        }

        googleMap!!.moveCamera(CameraUpdateFactory.newLatLng(storeLatLng))

        getMarkerIcon(applicationContext, R.drawable.ic_user_marker_img, getString(R.string.you)) {
            val markerOptions = MarkerOptions()
                .position(userLatLng)
                .icon(it)
                .draggable(false)

            googleMap.addMarker(markerOptions)
        }

        // Uses the full screen size as the map size, with 250 pixels of padding so both markers
        // stay clear of the edges. Any exception from the camera move is ignored, leaving the
        // camera on the store.
        try {
            // Get the bounds of the marker positions to compute the desired center
            val builder = LatLngBounds.Builder()
            builder.include(storeLatLng)
            builder.include(userLatLng)
            val bounds: LatLngBounds = builder.build()

            // Use the screen size as the map size
            val width = resources.displayMetrics.widthPixels
            val height = resources.displayMetrics.heightPixels
            val padding = 250

            // Move the camera to the center of the bounds
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding))
        }catch (e: Exception){}

        // Called here so mMap is set before the route callback draws on it.
        getDirections()
    }

    /**
     * Requests a driving route from the store to the user. The origin and destination are passed
     * as "lat,lng" text.
     */
    private fun getDirections(){
        val originLat = storeLatLng.latitude
        val originLng = storeLatLng.longitude
        val destinationLat = userLatLng.latitude
        val destinationLng = userLatLng.longitude

        val origin = "$originLat,$originLng"
        val destination = "$destinationLat,$destinationLng"
        // Define the mode of transportation
        val mode = "driving"
        val apiKey = Constants.GOOGLEMAPSAPIKEY

        disposable = client.getDirections(origin, destination, mode, apiKey)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The line starts at the store's exact position, then follows the decoded overview
                // polyline of the first returned route.
                options.add(storeLatLng)
                val points = PolyUtil.decode(it.routes[0].overview_polyline.points)

                options.pattern(patterns[1].second)
                options.addAll(points)

                mMap!!.addPolyline(options)
            }, {
                // A failed request, or one with no route, leaves the map without a line.
            })
    }

    /**
     * Inflates the view_marker layout, loads the drawable as a bitmap, fills in the image and
     * caption, and renders the view into a BitmapDescriptor for the listener.
     */
    private fun getMarkerIcon(context: Context, img: Int, txt: String, listener: (BitmapDescriptor) -> Unit) {
        val customLayout = View.inflate(context, R.layout.view_marker, null)

        Glide.with(context)
            .asBitmap()
            .load(img)
            .into(object : SimpleTarget<Bitmap>() {
                // Runs once Glide has the bitmap; the layout is filled only now, so the caption
                // and image appear together in the rendered icon.
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    val markerImage: ImageView = customLayout.findViewById(R.id.markerImg)
                    markerImage.setImageBitmap(resource)

                    val markerTxt: TextView = customLayout.findViewById(R.id.markerTxt)
                    markerTxt.text = txt

                    val markerIcon: BitmapDescriptor =
                        BitmapDescriptorFactory.fromBitmap(getBitmapFromView(customLayout))

                    listener(markerIcon)
                }
            })
    }

    /**
     * Draws an unattached view into a bitmap at its natural size. Measuring must come first, since
     * the bitmap size is taken from the measured width and height.
     */
    private fun getBitmapFromView(view: View): Bitmap {
        // Measure and layout the view to calculate its size
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)

        // ARGB_8888 keeps transparency, so areas outside the marker shape stay clear on the map.
        val returnedBitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(returnedBitmap)

        // Layout the view to draw it properly
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        view.draw(canvas)

        return returnedBitmap
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful return from the branches screen changes the selected branch; a missing
        // index falls back to 0, the store itself.
        if (requestCode == 1200 && resultCode == RESULT_OK) {
            selectedBranchIndex = data!!.getIntExtra("selectedBrandIndex", 0)

            checkBranches()
        }
    }

    /**
     * Closes this screen and then posts OpenOrdersActivity, so another screen can take over after
     * the store view.
     */
    private val closeStoreActivityReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            finish()

            NotificationCenter().postNotification(this@StoreActivity, NotificationType.OpenOrdersActivity, null)
        }
    }

    /**
     * Keeps the category strip near the product list's current position as the list scrolls.
     */
    private val recyclerViewOnScrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            when (recyclerView) {
                listRecyclerView -> {
                    val visibleItemCount = listRecyclerView.layoutManager!!.childCount
                    val totalItemCount = listRecyclerView.layoutManager!!.itemCount
                    val firstVisibleItemPosition =
                        (listRecyclerView.layoutManager!! as LinearLayoutManager).findFirstVisibleItemPosition()

                    // First visible position plus the number of visible children points just past
                    // the last visible item. For example, first visible 3 with 4 children gives 7.
                    val totalVisibleItems = visibleItemCount + firstVisibleItemPosition

                    println("Items is : => $firstVisibleItemPosition $totalVisibleItems")

                    // Scrolls the category strip so that position comes into view.
                    categoriesRecyclerView.smoothScrollToPosition(totalVisibleItems)
                }
            }
        }
    }
}
