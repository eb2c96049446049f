/*
 * Collects the order's inputs from intent extras in setup and builds the product list, then loads
 * delivery times from the API. The map picker (request 1300) and the coupon screen (request 1400)
 * return their results through onActivityResult into the fields. createNewOrder reads those fields
 * and posts the order. The single disposable holds whichever request started last, and onDestroy
 * disposes it.
 */
package com.norlafen.appTam_driver.activites.store.new_order

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.coupon.AddCouponActivity
import com.norlafen.appTam_driver.activites.order.OrderChatActivity
import com.norlafen.appTam_driver.activites.store.new_order.location.LocationActivity
import com.norlafen.appTam_driver.adapters.OrderProductsListAdapter
import com.norlafen.appTam_driver.classes.BaseActivity
import com.norlafen.appTam_driver.models.CouponData
import com.norlafen.appTam_driver.models.OrderDetails_
import com.norlafen.appTam_driver.models.OrderType
import com.norlafen.appTam_driver.models.PaymentTypes
import com.norlafen.appTam_driver.models.StoreProduct
import com.norlafen.appTam_driver.models.TimeData
import com.norlafen.appTam_driver.models.productAddons
import com.norlafen.appTam_driver.utils.APIClient
import com.norlafen.appTam_driver.utils.Constants
import com.norlafen.appTam_driver.utils.LocaleHelper

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.Locale

/**
 * Order form, opened from a store (its chosen products, or a free note) or from a service card.
 * The user picks the delivery point, time, payment and an optional coupon; createNewOrder then
 * opens the new order's screen.
 */
class NewOrderActivity : BaseActivity() {

    /**
     * Lazy, because applicationContext is not usable while the activity's properties are being
     * initialised; the first access is getTimes in setup.
     */
    val client by lazy {
        APIClient.create(applicationContext)
    }
    /**
     * Each new request overwrites this reference, so onDestroy can dispose only the most recent
     * subscription.
     */
    var disposable: Disposable? = null

    var selectedTime = ""
    /**
     * createNewOrder sends this id as is; it stays 0 until something assigns it.
     */
    var selectedTimeID = 0
    var timesList: MutableList<TimeData> = mutableListOf()

    var selectedProducts: MutableList<StoreProduct> = mutableListOf()
    var storeName = ""
    var storeID: Int? = null
    /**
     * Null unless the "modal" extra is present, and it is then sent as null with the order.
     */
    var serviceID: Int? = null
    var fromServices = false

    /**
     * The pickup point is the store; a service has none, so the user's position stands for it.
     */
    var storeLatLng: LatLng? = null
    var userLatLng: LatLng? = null
    var deliveryLatLng: LatLng? = null

    var couponStr = ""
    var couponData: CouponData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_order)
        setup()
    }

    private fun setup() {
        storeName = intent.getStringExtra("storeName") ?: ""
        fromServices = intent.getBooleanExtra("fromServices", false)
        // A missing extra casts to null, as does a null store_id passed on by the store screen.
        storeID = intent.getSerializableExtra("storeID") as Int?
        if (intent.hasExtra("modal"))
            serviceID = intent.getIntExtra("modal", 0)
        if (intent.hasExtra("storeLat"))
            // The 0.0 default for longitude applies only if storeLat is present without storeLng.
            storeLatLng = LatLng(intent.getDoubleExtra("storeLat", 0.0), intent.getDoubleExtra("storeLng", 0.0))
        // The delivery point starts at the user's position until one is picked on the map.
        if (intent.hasExtra("userLat")) {
            userLatLng = LatLng(intent.getDoubleExtra("userLat", 0.0), intent.getDoubleExtra("userLng", 0.0))
            deliveryLatLng = userLatLng
        }
        // StoreActivity sends the products as a Serializable ArrayList.
        @Suppress("UNCHECKED_CAST")
        val products = intent.getSerializableExtra("selectedProducts") as ArrayList<StoreProduct>?
        if (products != null)
            // This must happen before the adapter is built, because the adapter receives this same
            // list instance and the click handlers below change it in place.
            selectedProducts = products

        findViewById<TextView>(R.id.toolbarTitle).text = storeName
        findViewById<TextView>(R.id.storeDetailsTxt).text = intent.getStringExtra("storeDetails") ?: ""
        findViewById<Button>(R.id.menu_btn).setOnClickListener {
            finish()
        }

        val productsRecyclerView = findViewById<RecyclerView>(R.id.productsRecyclerView)
        productsRecyclerView.layoutManager =
            LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false)
        productsRecyclerView.adapter = OrderProductsListAdapter(selectedProducts, applicationContext,
            object : OrderProductsListAdapter.OrderProductsListAdapterClickListener {
                override fun onBtnClick(position: Int, item: StoreProduct) {
                    // This changes the shared StoreProduct, so createNewOrder later reads the
                    // raised quantity. There is no matching decrement here.
                    item.quantity += 1
                    productsRecyclerView.adapter!!.notifyItemChanged(position)
                }

                override fun onDeleteClick(position: Int, item: StoreProduct) {
                    // The whole set is refreshed because the predicate may remove any number of
                    // entries.
                    selectedProducts.removeIf(ProductDeletePredicate(item))
                    productsRecyclerView.adapter!!.notifyDataSetChanged()
                }
            })

        showDeliveryLocation()
        findViewById<Button>(R.id.deliveryLocationBtn).setOnClickListener {
            val intent = Intent(this, LocationActivity::class.java)
            if (deliveryLatLng != null) {
                intent.putExtra("userLat", deliveryLatLng!!.latitude)
                intent.putExtra("userLng", deliveryLatLng!!.longitude)
            }
            // Request code 1300 routes the chosen point back to onActivityResult.
            startActivityForResult(intent, 1300)
        }
        findViewById<Button>(R.id.couponBtn).setOnClickListener {
            val intent = Intent(this, AddCouponActivity::class.java)
            intent.putExtra("fromOrder", true)
            // Request code 1400 routes the coupon back to onActivityResult.
            startActivityForResult(intent, 1400)
        }
        findViewById<Button>(R.id.orderBtn).setOnClickListener {
            createNewOrder()
        }

        getTimes()
    }

    private fun getTimes() {
        disposable = client.getTimes()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ res ->
                Constants.timesList = res.data.toMutableList()
                // Constants.timesList and this field each get their own copy of the response. On
                // error neither is set, and timesList stays empty.
                timesList = res.data.toMutableList()
                runOnUiThread(TimeSpinnerSetup(this))
            }, { error ->
            })
    }

    private fun showDeliveryLocation() {
        if (deliveryLatLng != null)
            // Locale.US keeps '.' as the decimal separator. For example, 24.713552, 46.675296 is
            // shown as "24.71355, 46.67530".
            findViewById<TextView>(R.id.deliveryLocationTxt).text = String.format(
                Locale.US, "%.5f, %.5f", deliveryLatLng!!.latitude, deliveryLatLng!!.longitude
            )
    }

    private fun createNewOrder() {
        // A store order uses the store's point. A service with no storeLat falls back to the
        // user's position. If both are absent, pickup equals delivery.
        val pickupLatLng = storeLatLng ?: userLatLng ?: deliveryLatLng
        // deliveryLatLng is null only when no userLat extra arrived and no point has been picked
        // on the map yet.
        if (deliveryLatLng == null || pickupLatLng == null) {
            Toast.makeText(applicationContext, getString(R.string.AllFieldsarerequired), Toast.LENGTH_LONG).show()
            return
        }
        // fromServices wins over products. A store order with no products, such as a free note, is
        // sent as general.
        val type = if (fromServices) OrderType.service
        else if (selectedProducts.size > 0) OrderType.product
        else OrderType.general
        // Any state other than the cards radio being checked means cash on delivery.
        val paymentType =
            if (findViewById<RadioButton>(R.id.cardsRadio).isChecked) PaymentTypes.cards
            else PaymentTypes.cash_on_delivery

        // Each product with its quantity and the addon options bought with it.
        val details = ArrayList<OrderDetails_>()
        for (product in selectedProducts) {
            val addons = ArrayList<productAddons>()
            for (addon in product.addons)
                for (detail in addon.details)
                    if (detail.buy)
                        // Each bought addon detail carries its product's quantity. For example, a
                        // product with quantity 3 and two bought details yields two entries, each
                        // with "3".
                        addons.add(productAddons(detail.id.toString(), product.quantity.toString()))
            details.add(OrderDetails_(product.id.toString(), product.quantity.toString(), addons))
        }

        // The type and payment are sent as their enum constant names, and the details list as one
        // JSON string.
        disposable = client.createNewOrder(
            "${sp!!.getString(Constants.userToken)}", type.name,
            pickupLatLng.latitude, pickupLatLng.longitude,
            deliveryLatLng!!.latitude, deliveryLatLng!!.longitude,
            selectedTimeID, paymentType.name,
            findViewById<EditText>(R.id.orderNoteTxt).text.toString(), couponStr,
            storeID, storeName, serviceID, Gson().toJson(details)
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ res ->
                val intent = Intent(this, OrderChatActivity::class.java)
                // finish removes the form from the back stack, so going back from the chat does
                // not reopen it.
                intent.putExtra("orderData", res.order)
                startActivity(intent)
                finish()
            }, CreateNewOrderErrorHandler)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker or an empty result leaves every field unchanged.
        if (resultCode != Activity.RESULT_OK || data == null) return
        if (requestCode == 1300) {
            // Missing coordinates default to 0.0.
            deliveryLatLng = LatLng(data.getDoubleExtra("locationLat", 0.0), data.getDoubleExtra("locationLng", 0.0))
            showDeliveryLocation()
        } else if (requestCode == 1400) {
            couponStr = data.getStringExtra("couponStr") ?: ""
            // Without couponData the raw code text is shown. Otherwise the Arabic or English name
            // is shown, depending on the language.
            couponData = data.getSerializableExtra("couponData") as CouponData?
            findViewById<TextView>(R.id.couponTxt).text =
                if (couponData == null) couponStr
                else if (LocaleHelper.getLanguage(applicationContext)!!.contains("ar")) couponData!!.name_ar
                else couponData!!.name_en
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the latest request's callbacks from running after the activity is gone.
        if (disposable != null)
            disposable!!.dispose()
    }
}
