/*
 * Declares the backend's REST endpoints plus the directions and places endpoints as Retrofit
 * methods that each return an RxJava Observable, and builds the clients that serve them. create()
 * makes the main backend client. Its OkHttp interceptor reads the stored token and the app
 * language on every request, so each call gets headers and a bearer token if one is stored.
 * createDirections() and createPlaces() make bare clients on other base URLs. Several methods
 * share the relative path "json", so the host a call reaches depends only on the instance it is
 * made on: use getDirections on the createDirections() client, the places methods on the
 * createPlaces() client, and the rest on create().
 */
package com.norlafen.appTam_driver.utils

import android.content.Context

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.norlafen.appTam_driver.models.AboutModel
import com.norlafen.appTam_driver.models.AcceptOrderOfferModel
import com.norlafen.appTam_driver.models.AddBalanceModel
import com.norlafen.appTam_driver.models.AddMessageModel
import com.norlafen.appTam_driver.models.AppSettingsModelItem
import com.norlafen.appTam_driver.models.BanksModel
import com.norlafen.appTam_driver.models.BillModel
import com.norlafen.appTam_driver.models.CarsYearModel
import com.norlafen.appTam_driver.models.CategoriesModel
import com.norlafen.appTam_driver.models.ChatMessagesModel
import com.norlafen.appTam_driver.models.DirectionsModel
import com.norlafen.appTam_driver.models.LoginModel
import com.norlafen.appTam_driver.models.NearestModel
import com.norlafen.appTam_driver.models.NewOfferAddedModel
import com.norlafen.appTam_driver.models.NewOrderModel
import com.norlafen.appTam_driver.models.NotificationsModel
import com.norlafen.appTam_driver.models.OrderData
import com.norlafen.appTam_driver.models.OrderOffersModel
import com.norlafen.appTam_driver.models.OrderPaidModel
import com.norlafen.appTam_driver.models.OrderStatusModel
import com.norlafen.appTam_driver.models.OrdersModel
import com.norlafen.appTam_driver.models.PhoneExistModel
import com.norlafen.appTam_driver.models.PlacesModel
import com.norlafen.appTam_driver.models.ProviderInfoModel
import com.norlafen.appTam_driver.models.ServicesModel
import com.norlafen.appTam_driver.models.ShopsModel
import com.norlafen.appTam_driver.models.StoreDetailsModel
import com.norlafen.appTam_driver.models.StoreRatesModel
import com.norlafen.appTam_driver.models.StoresModel
import com.norlafen.appTam_driver.models.SuccessMessage
import com.norlafen.appTam_driver.models.TimesModel
import com.norlafen.appTam_driver.models.TypesModel
import com.norlafen.appTam_driver.models.UpdateProfile
import com.norlafen.appTam_driver.models.UserDataModel
import com.norlafen.appTam_driver.models.UserRatesModel
import com.norlafen.appTam_driver.models.joinMandoobs

import io.reactivex.Observable

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit builds the implementation at runtime from these annotations. The returned Observables
 * are cold, so a request is sent only when one is subscribed, and again on each new subscription.
 */
interface APIClient {

    @POST("login")
    fun loginUser(
        @Body params: JsonObject
    ): Observable<LoginModel>

    @POST("admin_login")
    fun loginMerchant(
        @Body params: JsonObject
    ): Observable<LoginModel>

    /**
     * Sends the three values as an application/x-www-form-urlencoded body, not as JSON, even
     * though the interceptor sets a JSON content-type header.
     */
    @FormUrlEncoded
    @POST("social_login")
    fun socialLogin(
        @Field("social_provider") social_provider: String,
        @Field("email") email: String,
        @Field("access_token") token: String
    ): Observable<LoginModel>

    /**
     * Every text field is its own multipart part, so callers must wrap each value in a
     * RequestBody. A null image part is left out.
     */
    @Multipart
    @POST("register")
    fun registerUser(
        @Part("access_token") token: RequestBody,
        @Part("name") username: RequestBody,
        @Part("email") email: RequestBody,
        @Part("phone") phone: RequestBody,
        @Part("gender") gender: RequestBody,
        @Part("birthday") birthday: RequestBody,
        @Part("device_os") device_os: RequestBody,
        @Part("social_provider") social_provider: RequestBody,
        @Part("role") role: RequestBody,
        @Part("driverStatus") driverStatus: RequestBody,
        @Part image: MultipartBody.Part?
    ): Observable<LoginModel>

    /**
     * Returns the raw JsonElement, so the caller must pick out the coupon fields itself; the
     * coupon text is placed into the URL path.
     */
    @GET("coupon/{coupon}")
    fun addCoupon(
        @Path("coupon") coupon: String
    ): Observable<JsonElement>

    /**
     * Sends the token twice: as the api_token query parameter, and as the bearer header that
     * create() adds when a token is stored.
     */
    @POST("add_balance")
    fun addBalance(
        @Query("api_token") apiToken: String,
        @Body params: JsonObject
    ): Observable<AddBalanceModel>

    /**
     * Kotlin callers that omit status_id send status_id=1 in the form body.
     */
    @FormUrlEncoded
    @POST("orders/{orderID}/cancel")
    fun cancelOrder(
        @Path("orderID") orderID: Int,
        @Query("api_token") apiToken: String,
        @Field("status_id") status_id: Int = 1
    ): Observable<String>

    /**
     * Shares its endpoint with rejectOrderOffer; only the default status_id differs, 2 here and 3
     * there, so passing another value changes the action.
     */
    @FormUrlEncoded
    @POST("order_requests/{offerID}")
    fun acceptOrderOffer(
        @Path("offerID") offerID: Int,
        @Query("api_token") apiToken: String,
        @Field("status_id") status_id: Int = 2
    ): Observable<AcceptOrderOfferModel>

    /**
     * lat and lng are sent as query parameters, for example ?lat=24.7&lng=46.6 alongside the
     * token.
     */
    @GET("orders/get_driver_availalbe_orders/")
    fun getPendingOrders(
        @Query("api_token") apiToken: String,
        @Query("lat") lat: Double,
        @Query("lng") lng: Double
    ): Observable<OrdersModel>

    @GET("profile_data")
    fun getUserData(
        @Query("api_token") apiToken: String
    ): Observable<UserDataModel>

    @GET("admin_notification")
    fun getAdminNotifications(): Observable<NotificationsModel>

    @POST("logout")
    fun logoutUser(
        @Body params: JsonObject
    ): Observable<UserDataModel>

    @GET("orders/{id}")
    fun getOrder(
        @Path("id") orderId: Int
    ): Observable<OrderData>

    @GET("notifications")
    fun getUserNotifications(
        @Query("api_token") apiToken: String
    ): Observable<NotificationsModel>

    @GET("nearest_stores")
    fun getNearestStores(
        @Query("lat") lat: Double,
        @Query("lng") lng: Double,
        @Query("radius") radius: Double
    ): Observable<NearestModel>

    @GET("shops")
    fun getShops(): Observable<ShopsModel>

    @GET("categories")
    fun getCategories(): Observable<CategoriesModel>

    @GET("service")
    fun getServices(): Observable<ServicesModel>

    @GET("bank")
    fun getBanks(): Observable<BanksModel>

    @GET("user_comments")
    fun getRatesComments(
        @Query("api_token") apiToken: String
    ): Observable<UserRatesModel>

    @GET("option")
    fun getAppSettings(): Observable<List<AppSettingsModelItem>>

    @GET("type")
    fun getCarsModels(): Observable<TypesModel>

    @GET("year")
    fun getCarsYearsModels(): Observable<CarsYearModel>

    /**
     * accept defaults to true and limit to 1000. Because salesman sits between two defaulted
     * parameters, Kotlin callers must pass it by name or supply accept as well.
     */
    @GET("orders")
    fun getAcceptedOrders(
        @Query("accept") accept: Boolean = true,
        @Query("salesMan") salesman: Int,
        @Query("limit") limit: Int = 1000
    ): Observable<OrdersModel>

    /**
     * The argument names differ from the query names: providerId is sent as userId, and userId as
     * friendId. A null userId leaves friendId out of the URL.
     */
    @GET("messages")
    fun getOrderMessages(
        @Query("userId") providerId: Int,
        @Query("friendId") userId: Int?,
        @Query("orderId") orderId: Int,
        @Query("limit") limit: Int = 1000
    ): Observable<ChatMessagesModel>

    @GET("orders/{orderID}/get_order_request")
    fun getOrderOffers(
        @Path("orderID") orderID: Int,
        @Query("api_token") apiToken: String
    ): Observable<OrderOffersModel>

    /**
     * Must be called on the createDirections() client, since "json" resolves against that base
     * URL. mode defaults to driving and key to the constant from Constants.
     */
    @GET("json")
    fun getDirections(
        @Query("origin") origin: String,
        @Query("destination") destination: String,
        @Query("mode") mode: String = "driving",
        @Query("key") key: String = Constants.GOOGLEMAPSAPIKEY
    ): Observable<DirectionsModel>

    /**
     * Chat message upload: the text is its own RequestBody part, and a null image part is left
     * out, so text-only messages work.
     */
    @Multipart
    @POST("orders/{id}/messages")
    fun addNewMessage(
        @Path("id") orderID: Int,
        @Part("message") message: RequestBody,
        @Part image: MultipartBody.Part?
    ): Observable<AddMessageModel>


    /**
     * Sets the status as a free-form string, unlike the PUT endpoints below, which each set one
     * fixed step.
     */
    @FormUrlEncoded
    @POST("orders/{orderID}/update")
    fun changeOrderStatus(
        @Path("orderID") orderID: Int,
        @Field("status") status: String
    ): Observable<OrderStatusModel>

    @GET("orders")
    fun getUserOrders(
        @Query("api_token") apiToken: String
    ): Observable<OrdersModel>

    /**
     * Retrofit leaves null form fields out, so a null store_id or service_id sends no such field
     * rather than an empty one.
     */
    @FormUrlEncoded
    @POST("orders")
    fun createNewOrder(
        @Query("api_token") apiToken: String,
        @Field("type") type: String,
        @Field("client_lat") client_lat: Double,
        @Field("client_lng") client_lng: Double,
        @Field("delivering_lat") delivering_lat: Double,
        @Field("delivering_lng") delivering_lng: Double,
        @Field("delivery_time_id") delivery_time_id: Int,
        @Field("payment_type") payment_type: String,
        @Field("order_note") order_note: String,
        @Field("coupon_code") coupon_code: String,
        @Field("store_id") store_id: Int?,
        @Field("store_name") store_name: String,
        @Field("service_id") service_id: Int?,
        @Field("details") details: String
    ): Observable<NewOrderModel>

    /**
     * Carries no token part; the caller is identified only by the bearer header, so this works
     * only on a create() client while a token is stored.
     */
    @Multipart
    @POST("update_profile")
    fun updateUserInfo(
        @Part("name") username: RequestBody,
        @Part("email") email: RequestBody,
        @Part("phone") phone: RequestBody,
        @Part("gender") gender: RequestBody,
        @Part("birthday") birthday: RequestBody,
        @Part("device_os") device_os: RequestBody,
        @Part image: MultipartBody.Part?
    ): Observable<UpdateProfile>

    @GET("store_rate/{id}")
    fun getStoreRates(
        @Path("id") storeID: Int
    ): Observable<StoreRatesModel>

    /**
     * notifications_status is sent as an integer form field, and the reply is parsed as
     * AddBalanceModel.
     */
    @FormUrlEncoded
    @POST("update_notifying")
    fun enableNotifications(
        @Query("api_token") apiToken: String,
        @Field("notifications_status") notifications_status: Int
    ): Observable<AddBalanceModel>

    /**
     * The body is sent exactly as the caller built it, so the caller must set the content type and
     * any multipart boundary in that RequestBody.
     */
    @POST("providerRequest")
    fun joinMandoobs(
        @Query("api_token") apiToken: String,
        @Body file: RequestBody
    ): Observable<joinMandoobs>

    @GET("providerInfoData")
    fun getAllMandoobJoinData(
        @Query("api_token") apiToken: String
    ): Observable<ProviderInfoModel>

    /**
     * Like deleteNotification and readNotifications, this passes no token and relies on the
     * interceptor's bearer header.
     */
    @DELETE("notif/deleteAll")
    fun deleteAllNotification(): Observable<String>

    @DELETE("notif/{id}/delete")
    fun deleteNotification(
        @Path("id") notificationID: Int
    ): Observable<String>

    @PUT("notif/{id}/read")
    fun readNotifications(
        @Path("id") id: Int
    ): Observable<String>

    @PUT("disableNotif")
    fun disableNotifications(): Observable<LoginModel>

    /**
     * The cost goes as a multipart text part and the token as a query parameter; a null image part
     * is dropped.
     */
    @Multipart
    @POST("orders/{orderID}/save_cost")
    fun createBillForOrder(
        @Path("orderID") orderID: Int,
        @Query("api_token") api_token: String,
        @Part("cost") cost: RequestBody,
        @Part image: MultipartBody.Part?
    ): Observable<BillModel>

    @GET("store_details/{id}")
    fun getStoreDetails(
        @Path("id") id: Int
    ): Observable<StoreDetailsModel>

    /**
     * Same path and form as acceptOrderOffer, but status_id defaults to 3.
     */
    @FormUrlEncoded
    @POST("order_requests/{offerID}")
    fun rejectOrderOffer(
        @Path("offerID") offerID: Int,
        @Query("api_token") apiToken: String,
        @Field("status_id") status_id: Int = 3
    ): Observable<AcceptOrderOfferModel>

    /**
     * Posts the offer as four form fields; the order is named only in the path.
     */
    @FormUrlEncoded
    @POST("orders/{orderID}/order_request")
    fun sendOffer(
        @Path("orderID") orderID: Int,
        @Field("price") price: Double,
        @Field("latitude") latitude: Double,
        @Field("longitude") longitude: Double,
        @Field("distance") distance: Double
    ): Observable<NewOfferAddedModel>

    @PUT("check-exist-phone")
    fun checkPhoneExist(
        @Body params: JsonObject
    ): Observable<PhoneExistModel>

    /**
     * Each of these four PUTs sets one fixed step through its own path and has no body.
     */
    @PUT("orders/{orderID}/receive")
    fun setOrderReceived(
        @Path("orderID") orderID: Int
    ): Observable<OrderStatusModel>

    @PUT("orders/{orderID}/onTheWay")
    fun setOrderOnTheWay(
        @Path("orderID") orderID: Int
    ): Observable<OrderStatusModel>

    @PUT("orders/{orderID}/arrived")
    fun setOrderArrived(
        @Path("orderID") orderID: Int
    ): Observable<OrderStatusModel>

    @PUT("orders/{orderID}/delivered")
    fun setOrderDelivered(
        @Path("orderID") orderID: Int
    ): Observable<OrderStatusModel>

    /**
     * Combines a path id, the api_token query and a JSON body built by the caller.
     */
    @POST("orders/{orderID}/paid")
    fun paidOrder(
        @Path("orderID") orderID: Int,
        @Query("api_token") api_token: String,
        @Body params: JsonObject
    ): Observable<OrderPaidModel>

    @GET("about")
    fun getAbout(): Observable<AboutModel>

    /** Retrofit takes a @Path only before any @Query. */
    @POST("orders/{orderID}/rate")
    fun addOrderRate(
        @Path("orderID") orderId: Int,
        @Query("api_token") apiToken: String,
        @Body params: JsonObject
    ): Observable<OrderStatusModel>

    @POST("store/{storeID}/rate")
    fun addStoreRate(
        @Path("storeID") storeId: Int,
        @Query("api_token") apiToken: String,
        @Body params: JsonObject
    ): Observable<OrderStatusModel>

    @GET("orders/timeOptions")
    fun getTimes(): Observable<TimesModel>

    /**
     * Gson writes the list as a JSON array. The Accept value given here is sent together with the
     * Accept header that the interceptor adds.
     */
    @POST("save_store")
    fun saveStores(
        @Header("Accept") accept: String,
        @Body params: List<StoresModel>
    ): Observable<SuccessMessage>

    @POST("contact_us")
    fun sendContactUS(
        @Body params: JsonObject
    ): Observable<SuccessMessage>

    /**
     * Retrofit omits null query values, so passing null for radius or sensor drops them; when left
     * out, they default to 5000 and false. Call this on the createPlaces() client.
     */
    @GET("json")
    fun getNearByPlaces(
        @Query("location") location: String,
        @Query("language") language: String,
        @Query("radius") radius: Int? = 5000,
        @Query("sensor") sensor: Boolean? = false,
        @Query("key") key: String,
        @Query("type") type: String
    ): Observable<PlacesModel>

    /**
     * Overload for the next page: it sends only the key and a page token returned by an earlier
     * places response.
     */
    @GET("json")
    fun getNearByPlaces(
        @Query("key") key: String,
        @Query("pagetoken") pagetoken: String
    ): Observable<PlacesModel>

    /**
     * Same request shape as the nearby search, but it filters by keyword and has a wider default
     * radius of 49000.
     */
    @GET("json")
    fun searchPlaces(
        @Query("location") location: String,
        @Query("language") language: String,
        @Query("radius") radius: Int? = 49000,
        @Query("sensor") sensor: Boolean? = false,
        @Query("key") key: String,
        @Query("keyword") query: String
    ): Observable<PlacesModel>

    /**
     * Next-page overload of searchPlaces; its query order is the reverse of the other page-token
     * overload, which does not change the request.
     */
    @GET("json")
    fun searchPlaces(
        @Query("pagetoken") pagetoken: String,
        @Query("key") key: String
    ): Observable<PlacesModel>

    companion object {
        // Builds the main client. The preference manager is captured once, but the token and
        // language are read inside the interceptor on every request, so a login or logout takes
        // effect without rebuilding the client.
        fun create(context: Context): APIClient {
            // Lenient Gson accepts some malformed JSON that strict parsing would reject.
            val gson = GsonBuilder().setLenient().create()
            // The !! throws a NullPointerException right here if the manager cannot be obtained.
            val prefsManager =
                MyPreferenceManager.getInstance(context)!!

            // A read timeout of two minutes lets slow responses finish, while a connect or write
            // that stalls for 30 seconds fails the Observable with an error.
            val client = OkHttpClient.Builder()
                .readTimeout(2, TimeUnit.MINUTES)
                .writeTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                // Adds the locale header, and the bearer token when the user is logged in
                .addInterceptor(object : Interceptor {
                    override fun intercept(chain: Interceptor.Chain): Response {
                        // The !! throws if no language is stored. A language containing ar, such
                        // as ar, gives "ar"; anything else, such as fr, gives "en".
                        val local =
                            if (LocaleHelper.getLanguage(context)!!.contains("ar")) "ar" else "en"
                        // The stored token is looked up twice per request, once here and once for
                        // the header.
                        if (prefsManager.getString(Constants.userToken) != "") {
                            val request: Request = chain.request().newBuilder()
                                .addHeader("Authorization", "Bearer ${prefsManager.getString(Constants.userToken)}")
                                .addHeader("Content-type", "application/json")
                                .addHeader("locale", local)
                                .addHeader("Accept", "application/json")
                                .build()
                            return chain.proceed(request)
                        } else {
                            // With no stored token, the request gets the same headers minus
                            // Authorization, so endpoints that need a login rely on their
                            // api_token parameter or fail.
                            val request: Request = chain.request().newBuilder()
                                .addHeader("Content-type", "application/json")
                                .addHeader("locale", local)
                                .addHeader("Accept", "application/json")
                                .build()
                            return chain.proceed(request)
                        }
                    }
                }).build()
            // The RxJava2 adapter lets methods return Observable, and Gson converts bodies both
            // ways. API_URL is used as the base for every relative path above.
            return Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(client)
                .baseUrl(Constants.API_URL)
                .build().create(APIClient::class.java)

        }

        // Uses OkHttp defaults with no interceptor, so no auth, locale or Accept headers are
        // added, and Gson is not lenient. Only getDirections makes sense on this instance.
        fun createDirections(): APIClient {
            return Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(Constants.DIRECTIONS_URL)
                .build().create(APIClient::class.java)
        }


        // Same bare setup on PLACES_URL. It serves the getNearByPlaces and searchPlaces overloads,
        // which pass their key as a query parameter.
        fun createPlaces(): APIClient {
            return Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(Constants.PLACES_URL)
                .build().create(APIClient::class.java)
        }

    }

}
