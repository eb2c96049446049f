/*
 * Shows the customer every live offer on one order as a horizontal list and lets them accept or
 * reject each one. On start it reads the order id from the launching intent, loads the offers and
 * the order itself, and registers for new-offer broadcasts, which trigger a reload. Accepting or
 * rejecting calls the API, then writes the outcome to RealTimeDataBase under both the order and
 * provider ids. After an accept, the screen closes and broadcasts that other screens should close
 * too. The Constants.hasOffer and Constants.showOffers flags are cleared on each exit path, and
 * the receiver is unregistered there too.
 */
package com.norlafen.appTam_driver.activites.order.offers.show_offers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.adapters.OrderOffersAdapter
import com.norlafen.appTam_driver.classes.BaseActivity
import com.norlafen.appTam_driver.classes.NotificationCenter
import com.norlafen.appTam_driver.classes.NotificationType
import com.norlafen.appTam_driver.models.AcceptOrderOfferModel
import com.norlafen.appTam_driver.models.OrderData
import com.norlafen.appTam_driver.models.OrderOffersData
import com.norlafen.appTam_driver.models.OrdersModel
import com.norlafen.appTam_driver.utils.APIClient
import com.norlafen.appTam_driver.utils.Constants
import com.norlafen.appTam_driver.utils.MyPreferenceManager
import com.norlafen.appTam_driver.utils.RealTimeDataBase

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_show_all_order_offers.*

class ShowAllOrderOffersActivity : BaseActivity() {
    // Built lazily on first use, from the application context, so it lives only as long as the
    // activity instance.
    val client: APIClient by lazy { APIClient.create(applicationContext) }
    // Each request overwrites this field, so it only ever holds the most recent subscription.
    var disposable: Disposable? = null
    // The offers the adapter shows; adapter positions index straight into this list, so removals
    // must be followed by an adapter refresh.
    var orderOffersList: MutableList<OrderOffersData> = ArrayList()
    // Filled by getMyOrder; accept takes its fast path only once this has arrived.
    var orderData: OrderData? = null
    // Defaults to 0 when the intent has no "orderId" extra; every request and realtime write uses
    // it.
    var orderId = 0
    var notificationId = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_all_order_offers)
        setup()
    }

    // Shows the ic_17 drawable while an image loads and lets Glide choose what to cache on disk.
    private val requestOptions: RequestOptions = RequestOptions()
        .placeholder(R.drawable.ic_17)
        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)

    private fun setup() {
        menu_btn.setOnClickListener {

            // The exit path clears the receiver and both offer flags before finishing, as
            // onBackPressed does.
            NotificationCenter().removeObserver(applicationContext, newOrderOffer)
            Constants.hasOffer = false
            Constants.showOffers = false
            finish()
        }
        // Horizontal orientation, not reversed, so position 0 is the leftmost card.
        offersRecyclerView.layoutManager =
            LinearLayoutManager(applicationContext, LinearLayoutManager.HORIZONTAL, false)

        orderId = intent.getIntExtra("orderId", 0)


        // The value is only read when the extra is present, so otherwise the field keeps its
        // default of 0.
        if (intent.hasExtra("notificationId"))
            notificationId = intent.getIntExtra("notificationId", 0)

        // Both requests start together and may finish in either order; acceptOffer copes with
        // orderData still being null.
        getOrderOffers()
        getMyOrder()

        // Registered after the first load, so each later new-offer broadcast triggers a full
        // reload through newOrderOffer.
        NotificationCenter().addObserver(this, NotificationType.newOffer, newOrderOffer)
    }

    // Any exception thrown while starting the reload is caught and ignored, so a broadcast cannot
    // crash the screen.
    private val newOrderOffer = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                getOrderOffers()
            } catch (ex: Exception) {
            }
        }
    }

    // Gives the adapter index of the leftmost card at least partly on screen, or
    // RecyclerView.NO_POSITION when the list is empty.
    private fun getCurrentItem(): Int {
        return (offersRecyclerView.layoutManager as LinearLayoutManager)
            .findFirstVisibleItemPosition()
    }

    var allOrdersList: MutableList<OrderData> =
        ArrayList()

    // Fetches all offers for orderId, filters them, and replaces the adapter wholesale, which
    // resets the scroll position to the first card.
    private fun getOrderOffers() {
        disposable = client.getOrderOffers(
            orderId,
            "${sp!!.getString(Constants.userToken)}"
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { response ->

                // The list is rebuilt from each answer, so offers the server no longer lists go.
                orderOffersList = ArrayList()
                // Items whose status matches either of the two listed values are left out; all
                // others pass through.
                for (item in response.data) {
                    if (item.status != "طلب ملغي" && item.status != "Canceled") {
                        orderOffersList.add(item)
                    }
                }

                // Keep one offer per (id, order creation time)
                val seenOffers = HashSet<Pair<Int?, String?>>()
                val filteredList: MutableList<OrderOffersData> = mutableListOf()

                // HashSet.add returns false for a pair already present, so only the first
                // occurrence survives; for example, two offers with id 5 whose orders share one
                // created_at yield a single card, while id 5 with two different times yields two.
                for (offer in orderOffersList) {
                    val id = offer.id
                    val createdAt = offer.order.created_at
                    if (seenOffers.add(Pair(id, createdAt))) {
                        filteredList.add(offer)
                    }
                }
                orderOffersList = filteredList.toMutableList()
                // The listener reads orderOffersList at click time, so it always indexes the
                // current list rather than the one captured when the adapter was built.
                val adapter = OrderOffersAdapter(
                    orderOffersList,
                    applicationContext,
                    object : OrderOffersAdapter.OrderOffersAdapterClickListener {
                        override fun onBtnClick(position: Int, type: Int) {
                            // Type 0 means reject; any other type value is treated as accept.
                            if (type == 0) {
                                rejectOffer(orderOffersList[position].id, position)
                            } else {
                                acceptOffer(
                                    orderOffersList[position].id,
                                    orderOffersList[position].provider.id,
                                    orderOffersList[position],
                                    position
                                )
                            }
                        }
                    }
                )
                offersRecyclerView.adapter = adapter
                // The instant jump is followed by a smooth scroll, both to position 0, so the view
                // lands on the first offer.
                offersRecyclerView.scrollToPosition(0)
                offersRecyclerView.smoothScrollToPosition(0)
            }, Consumer {
                // Network or parse failures only show the throwable's message; the previous list
                // stays on screen.
                Toast.makeText(applicationContext, it.localizedMessage, Toast.LENGTH_LONG).show()
            })
    }

    // Fetches every order of the user; when one matches orderId, it stores that order's messages
    // and closes this screen about one second later.
    fun getMyOrders() {
        disposable =
            client.getUserOrders("${MyPreferenceManager(applicationContext).getString(Constants.userToken)}")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<OrdersModel> {
                    override fun accept(response: OrdersModel?) {
                        // The empty list assigned here is replaced at once by the response data.
                        allOrdersList = ArrayList()
                        allOrdersList = response!!.data

                        if (this@ShowAllOrderOffersActivity != null) {
                            for (item in response.data) {
                                if (item.id == orderId) {
                                    Constants.addMessages(applicationContext, item)
                                    // The one-second delay lets addMessages finish before finish()
                                    // and the close broadcast; a matching id schedules one close
                                    // per match.
                                    Handler().postDelayed({
                                        finish()
                                        NotificationCenter().postNotification(
                                            this@ShowAllOrderOffersActivity,
                                            NotificationType.CloseStoreActivity,
                                            null
                                        )

                                    }, 1000)
                                }
                            }
                        }
                    }
                }, Consumer {
                    Toast.makeText(applicationContext, it.localizedMessage, Toast.LENGTH_LONG).show()
                })
    }

    // Loads the single order so acceptOffer can attach the chosen provider to it without a second
    // request.
    private fun getMyOrder() {
        disposable = client.getOrder(orderId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response: OrderData? ->
                orderData = response
            }) {
                Toast.makeText(applicationContext, it.localizedMessage, Toast.LENGTH_LONG).show()
            }

    }

    // Appends accepted orders (the true flag, the user id and 1000 are passed as given) to
    // allOrdersList, then stores messages for each entry whose id matches orderId.
    private fun getAcceptedOrders() {
        disposable =
            client.getAcceptedOrders(true, MyPreferenceManager(applicationContext).getInt(Constants.userID), 1000)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<OrdersModel> {
                    override fun accept(response: OrdersModel?) {
                        allOrdersList.addAll(response!!.data)
                        for (item in allOrdersList) {
                            if (item.id == orderId) {
                                Constants.addMessages(applicationContext, item)
                            }
                        }
                    }
                }, Consumer {
                    Toast.makeText(applicationContext, it.localizedMessage, Toast.LENGTH_LONG).show()
                })
    }

    // salesMan is the offer's provider id; index is the card position, used only to drop the card
    // if the request fails.
    fun acceptOffer(
        offerID: Int,
        salesMan: Int,
        offer: OrderOffersData,
        index : Int
    ) {

        // The realtime writes below run only after the server confirms the accept.
        disposable = client.acceptOrderOffer(
            offerID,
            "${sp!!.getString(Constants.userToken)}"
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response: AcceptOrderOfferModel? ->
                RealTimeDataBase.updateOrderOffers(orderId, offerID, "accepted")
                RealTimeDataBase.updateOrderOffer_(orderId, salesMan, "accepted")
                RealTimeDataBase.updateOrderStatus(orderId, "accepted")
                RealTimeDataBase.updateOrderSalesMan(orderId, salesMan)
                RealTimeDataBase.updateOrderOffer(offerID, salesMan, "accepted")
                RealTimeDataBase.acceptOrderOffer(orderId, salesMan)

                // With the order already loaded, the provider is copied onto it and messages are
                // stored at once; otherwise getMyOrders looks the order up and closes the screen
                // itself.
                if (orderData != null) {
                    val data: OrderData = orderData!!
                    data.provider = offer.provider
                    Constants.addMessages(applicationContext, data)
                    // After 10 ms the flag is cleared, the screen finishes, and both the store and
                    // chat screens are told to close.
                    Handler().postDelayed({
                        Constants.showOffers = false
                        finish()
                        NotificationCenter().postNotification(
                            this@ShowAllOrderOffersActivity,
                            NotificationType.CloseStoreActivity,
                            null
                        )
                        NotificationCenter().postNotification(
                            this@ShowAllOrderOffersActivity,
                            NotificationType.closeChatActivity,
                            null
                        )
                    }, 10)

                } else {
                    getMyOrders()
                }
            }, Consumer {
                // On failure the card at index is removed from the list and the adapter refreshed,
                // so the offer no longer shows.
                orderOffersList.removeAt(index)
                offersRecyclerView.adapter?.notifyDataSetChanged()
            })
    }

    // position must still point at the same offer when the response arrives, because the provider
    // id is read from orderOffersList[position].
    fun rejectOffer(offerID: Int, position: Int) {

        disposable = client.rejectOrderOffer(
            offerID,
            "${sp!!.getString(Constants.userToken)}"
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response: AcceptOrderOfferModel? ->
                RealTimeDataBase.updateOrderOffers(orderId, offerID, "Reject")
                // Every realtime write reads the provider id before removeAt below; removing first
                // would shift the list and pick the wrong provider or go out of range.
                RealTimeDataBase.updateOrderOffer(offerID, orderOffersList[position].provider.id, "Reject")
                RealTimeDataBase.updateOrderOffer_(
                    orderId,
                    orderOffersList[position].provider.id,
                    "Reject",
                )
                RealTimeDataBase.rejectOrderOffer(
                    orderId,
                    orderOffersList[position].provider.id,
                )
                RealTimeDataBase.removeOrderOffer(
                    orderId,
                    orderOffersList[position].provider.id,
                    sp!!.getInt(Constants.userID)
                )
                // The list shrinks by one, so each later card's position drops by one for the next
                // click.
                orderOffersList.removeAt(position)
                if (orderOffersList.size <= 0) {
                    offersRecyclerView.adapter!!.notifyDataSetChanged()
                }

                // The screen stays open while any offer remains; rejecting the last one
                // finishes it.
                if (orderOffersList.size > 0) {
                    offersRecyclerView.adapter!!.notifyDataSetChanged()
                } else {
                    Constants.showOffers = false
                    finish()
                }
            }, Consumer {

            })
    }

    // Clears both offer flags and unregisters the receiver before the default back handling
    // finishes the activity.
    override fun onBackPressed() {
        NotificationCenter().removeObserver(applicationContext, newOrderOffer)
        Constants.showOffers = false
        Constants.hasOffer = false
        super.onBackPressed()
    }

    // Runs on every teardown, so hasOffer is reset and the receiver removed even when the screen
    // closes through finish() after an accept or reject.
    override fun onDestroy() {
        super.onDestroy()
        Constants.hasOffer = false
        NotificationCenter().removeObserver(applicationContext, newOrderOffer)
    }
}
