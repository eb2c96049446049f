package com.norlafen.appTam_driver.utils

import android.content.Context
import android.graphics.Bitmap

import com.google.gson.JsonObject
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.classes.NotificationCenter
import com.norlafen.appTam_driver.classes.NotificationType
import com.norlafen.appTam_driver.models.AboutData
import com.norlafen.appTam_driver.models.Bank
import com.norlafen.appTam_driver.models.Car
import com.norlafen.appTam_driver.models.CarYear
import com.norlafen.appTam_driver.models.CategoryData
import com.norlafen.appTam_driver.models.CountryData
import com.norlafen.appTam_driver.models.OrderData
import com.norlafen.appTam_driver.models.PlaceResult
import com.norlafen.appTam_driver.models.ProfileModel
import com.norlafen.appTam_driver.models.ServiceData
import com.norlafen.appTam_driver.models.TimeData

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import okhttp3.MultipartBody
import okhttp3.RequestBody

import java.io.ByteArrayOutputStream
import java.util.Date

/**
 * Server URLs, preference keys and the state the screens share while the app runs. Keys are
 * constants, so callers may use them as Constants.userEmail or Constants.getUserEmail(); the
 * shared lists are fields beside their getX()/setX() functions for the same reason.
 */
object Constants {

    /** The one server setting: every URL below hangs off it. */
    const val SERVER_URL = "http://localhost:8089/"
    const val API_URL = SERVER_URL + "api/"
    const val PLACES_URL = SERVER_URL + "maps/api/place/nearbysearch/"
    const val DIRECTIONS_URL = SERVER_URL + "maps/api/directions/"
    const val IMAGES_URL = SERVER_URL + "images/"
    /** socket.io server; SocketService appends the "/chat" namespace. */
    const val SOCKET_URL = "http://localhost:8090"
    const val GOOGLEMAPSAPIKEY = "YOUR_GOOGLE_MAPS_API_KEY"
    const val merchantEmail = "merchant@app-host.example"
    const val merchantSecretKey = "YOUR_PAYTABS_SECRET_KEY"

    // Preference keys
    const val isLogged = "isLogged"
    const val userID = "userID"
    const val userToken = "userToken"
    const val userType = "userType"
    const val userName = "userName"
    const val userEmail = "userEmail"
    const val userPhone = "userPhone"
    const val userGender = "userGender"
    const val userBirthYear = "userBirthYear"
    const val userImageUrl = "userImageUrl"
    const val mandoobID = "mandoobID"
    const val clientID = "clientID"
    const val mandoobImageUrl = "mandoobImageUrl"
    const val orderID = "orderID"
    const val notificationEnabled = "notificationEnabled"

    fun isLogged() = isLogged
    fun getUserID() = userID
    fun getUserToken() = userToken
    fun getUserType() = userType
    fun getUserName() = userName
    fun getUserEmail() = userEmail
    fun getUserPhone() = userPhone
    fun getUserGender() = userGender
    fun getUserBirthYear() = userBirthYear

    // Lists loaded from the server and the choices made on the screens
    @JvmField var aboutData: AboutData? = null
    @JvmField var timesList: List<TimeData> = ArrayList()
    @JvmField var servicesList: List<ServiceData> = ArrayList()
    @JvmField var categoriesList: MutableList<CategoryData> = ArrayList()
    @JvmField var banksList: List<Bank> = ArrayList()
    @JvmField var carsModelList: List<Car> = ArrayList()
    @JvmField var carsYearsModelList: List<CarYear> = ArrayList()
    @JvmField var countriesList: MutableList<CountryData> = ArrayList()
    @JvmField var profileList: MutableList<ProfileModel> = ArrayList()
    @JvmField var allStoresList: MutableList<PlaceResult> = ArrayList()
    @JvmField var allStoresList_: MutableList<PlaceResult> = ArrayList()
    @JvmField var selectedCategory: String? = null
    @JvmField var selectedCategory_: CategoryData? = null
    @JvmField var selectedCategoryImg = ""
    @JvmField var selectedImg = ""
    @JvmField var hasOffer = false
    @JvmField var showOffers = false
    @JvmField var dismissChatFromAddOffer = false
    @JvmField var userSendRequest = false
    @JvmField var publicLat = 0.0
    @JvmField var publicLng = 0.0
    /** Radius in km within which a driver hears of new orders; the database's ordersDistance node overrides it. */
    @JvmField var ordersDistance = 10.0

    fun getCategoriesList() = categoriesList
    fun getProfileList() = profileList
    fun setSelectedCategory(type: String) { selectedCategory = type }

    /** The chosen category; its image stands in for the stores listed under it. */
    fun setSelectedCategory_(category: CategoryData) {
        selectedCategory_ = category
        selectedCategoryImg = category.image
    }

    fun saveUserData(context: Context, isLogged: Boolean, id: Int, name: String?, email: String?, type: String?,
                     gender: String?, birthday: String?, image: String?, phone: String?, apiToken: String?) {
        val preferences = MyPreferenceManager(context)
        preferences.putBoolean(this.isLogged, isLogged)
        preferences.putInt(userID, id)
        preferences.putString(userName, name)
        preferences.putString(userEmail, email)
        preferences.putString(userType, type)
        preferences.putString(userGender, gender)
        preferences.putString(userBirthYear, birthday)
        preferences.putString(userImageUrl, image)
        preferences.putString(userPhone, phone)
        preferences.putString(userToken, apiToken)
    }

    /** Tells the server, then forgets the user whatever it answers and tells the open screens. */
    fun logout(context: Context, params: JsonObject) {
        val clear = {
            val preferences = MyPreferenceManager(context)
            preferences.clearPreferences()
            preferences.putBoolean(isLogged, false)
            NotificationCenter().postNotification(context, NotificationType.userLoggedOut, null)
        }
        APIClient.create(context).logoutUser(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ clear() }, { clear() })
    }

    fun addBalance(context: Context, amount: Double) {
        val params = JsonObject()
        params.addProperty("amount", amount)
        APIClient.create(context).addBalance(MyPreferenceManager(context).getString(userToken).toString(), params)
            .subscribeOn(Schedulers.io())
            .subscribe({}, {})
    }

    fun orderPaid(context: Context, orderId: Int) {
        APIClient.create(context).paidOrder(orderId, MyPreferenceManager(context).getString(userToken).toString(), JsonObject())
            .subscribeOn(Schedulers.io())
            .subscribe({}, {})
    }

    fun addNewMessage(context: Context, orderId: Int, message: RequestBody, image: MultipartBody.Part?) {
        APIClient.create(context).addNewMessage(orderId, message, image)
            .subscribeOn(Schedulers.io())
            .subscribe({}, {})
    }

    /**
     * Loads the categories and then the services; once both lists are filled, categoriesLoaded
     * is posted (StoresFragment's CategoriesReceiver shows them).
     */
    fun getCategories(context: Context) {
        val client = APIClient.create(context)
        client.getCategories()
            .flatMap { categories -> client.getServices().map { services -> Pair(categories, services) } }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ (categories, services) ->
                categoriesList = categories.data.toMutableList()
                servicesList = services.data
                if (categoriesList.size > 0 && servicesList.size > 0)
                    NotificationCenter().postNotification(context, NotificationType.categoriesLoaded, null)
            }, {})
    }

    /**
     * Opens the chat of a newly accepted order: the pickup and delivery points (ChatAdapter draws
     * their maps from the order) and the provider's welcome, all from the provider to the user.
     */
    fun addMessages(context: Context, order: OrderData) {
        val texts = listOf(
            context.getString(R.string.pickup_location),
            context.getString(R.string.delivery_location),
            context.getString(R.string.welcomeMsg, order.provider.name)
        )
        for (text in texts) {
            RealTimeDataBase.createNewMsg(order.user.id, order.id, hashMapOf(
                "created" to Date().asString_(), "msg" to text, "sender" to order.provider.id, "to" to order.user.id))
        }
    }

    /** The order status slug in the app's language. */
    fun getStatus(slug: String, context: Context): String = getOrderStatus(slug, context)

    /** The bitmap as JPEG bytes, for an image part. */
    fun bitmapToJpegBytes(bitmap: Bitmap): ByteArray {
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)
        return stream.toByteArray()
    }

    fun stringToDate(date: String): Date = asDate(date)

    fun stringToDate_(date: String): Date = asDate_(date)
}
