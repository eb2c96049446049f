/*
 * Shows the driver's orders in a list split by two tabs, current and finished. Each resume sets up
 * the screen and, for a logged-in user, fetches the orders. The response handler keeps the orders
 * that pass a status and ownership check in allOrdersList. The tab handlers then copy the matching
 * subset into ordersList and give it to a new adapter. A new-offer broadcast or a pull-to-refresh
 * runs the fetch again, and onPause disposes the request and removes the receiver.
 */
package com.norlafen.appTam_driver.activites.main.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.arturogutierrez.Badges
import com.github.arturogutierrez.BadgesNotSupportedException
import com.google.android.material.tabs.TabLayout
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.adapters.OrdersAdapter
import com.norlafen.appTam_driver.classes.NotificationCenter
import com.norlafen.appTam_driver.classes.NotificationType
import com.norlafen.appTam_driver.models.OrderData
import com.norlafen.appTam_driver.utils.APIClient
import com.norlafen.appTam_driver.utils.Constants
import com.norlafen.appTam_driver.utils.MyPreferenceManager
import com.norlafen.appTam_driver.utils.asDate
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_my_orders.view.*
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

class MyOrdersFragment : Fragment() {
    /**
     * Each fetch overwrites this, so it holds only the latest subscription.
     */
    var disposable: Disposable? = null

    /**
     * Created on first use, so the fragment must be attached to an activity by then.
     */
    val client: APIClient by lazy {
        APIClient.create(requireActivity().applicationContext)
    }
    /**
     * Assigned in onResume before setup runs, and every method that reads it depends on that
     * order.
     */
    lateinit var sp: MyPreferenceManager

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {


        // Both branches inflate the same layout, so a second failure is thrown to the caller.
        return try {
            inflater.inflate(R.layout.fragment_my_orders, container, false)

        } catch (e: Exception) {
            (inflater.inflate(R.layout.fragment_my_orders, container, false))
        }

    }

    /**
     * Holds every order kept from the last response, while ordersList holds only the subset for
     * the selected tab.
     */
    var allOrdersList: MutableList<OrderData> = mutableListOf()
    var ordersList: MutableList<OrderData> = mutableListOf()
    override fun onResume() {

        super.onResume()
        // Any exception here, including one thrown partway through setup, is swallowed and leaves
        // the screen partly configured.
        try {
            sp = MyPreferenceManager.getInstance(requireActivity().applicationContext)!!

            setup()


        } catch (e: Exception) {
        }
    }

    private fun setup() {

        requireView().toolbarTitle.text = getString(R.string.my_orders)

        requireView().menuBtnlayout.visibility = View.GONE

        requireView().ordersRecyclerView.layoutManager =
            LinearLayoutManager(requireActivity().applicationContext, RecyclerView
                .VERTICAL, false)

        // Added on every resume and removed again in onPause, so at most one registration from
        // this fragment is active while it is resumed.
        NotificationCenter().addObserver(
            requireActivity().applicationContext, NotificationType.newOffer,
            newOrderOffer
        )
        // When nobody is logged in, only the spinner is hidden and the list keeps its current
        // contents.
        if (sp.getBoolean(Constants.isLogged)) {
            getMyOrders()
        } else {

            requireView().spin_kit.visibility = View.GONE

        }

        // Clears the launcher badge; launchers that do not support badges throw
        // BadgesNotSupportedException, which is ignored.
        try {
            Badges.removeBadge(context)
            Badges.setBadge(context, 0)
        } catch (ignored: BadgesNotSupportedException) {
        }
        requireView().ordersTabLayout.addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {}
            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            // Position 0 shows current orders, and any other position shows finished orders.
            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab!!.position == 0) {
                    getCurrentOrders()
                } else {
                    getFinishedOrders()
                }
            }
        })
        requireView().ordersSwipeToRefresh.setProgressBackgroundColorSchemeColor(
            ContextCompat.getColor(
                requireActivity().applicationContext, R.color.colorPrimary
            )
        )
        // 0xFFFFFFFF is opaque white in ARGB. The literal is a Long because it exceeds
        // Int.MAX_VALUE, so toInt() turns it into the signed Int color.
        requireView().ordersSwipeToRefresh.setColorSchemeColors(0xFFFFFFFF.toInt())
        // Uses the same login check as setup, so refreshing while logged out only stops the
        // spinner.
        requireView().ordersSwipeToRefresh.setOnRefreshListener {
            if (sp.getBoolean(Constants.isLogged)) {
                getMyOrders()
            } else {
                requireView().spin_kit.visibility = View.GONE
            }
        }
    }

    // Reloads the orders when a new offer notification arrives
    private val newOrderOffer = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            getMyOrders()
        }
    }


    /**
     * Keeps the five in-progress statuses and sorts them by id, newest first. For example, orders
     * 3 pending, 7 on_way and 5 delivered show as 7 and then 3.
     */
    fun getCurrentOrders() {
        ordersList = mutableListOf()
        ordersList =
            allOrdersList.filter {
                (it.status_slug == "pending" || it.status_slug == "accepted" ||
                        it.status_slug == "received" || it.status_slug == "on_way" || it
                        .status_slug == "arrived")
            }.toMutableList()

        ordersList = ordersList.sortedByDescending {
            it.id
        }.toMutableList()

        // The layout manager and adapter are replaced on every call instead of updating the
        // existing adapter.
        requireView().ordersRecyclerView.layoutManager =
            LinearLayoutManager(requireActivity().applicationContext, RecyclerView
                .VERTICAL, false)
        val adapter =
            OrdersAdapter(
                ordersList
                , requireActivity().applicationContext
            )

        requireView().ordersRecyclerView.adapter = adapter
    }

    /**
     * Only delivered and canceled orders appear here. A status outside both tab filters is shown
     * in neither tab.
     */
    fun getFinishedOrders() {
        ordersList = mutableListOf()
        ordersList =
            allOrdersList.filter {
                (
                        it.status_slug == "delivered" || it.status_slug == "canceled")
            }.toMutableList()

        ordersList = ordersList.sortedByDescending {
            it.id
        }.toMutableList()

        requireView().ordersRecyclerView.layoutManager =
            LinearLayoutManager(requireActivity().applicationContext, RecyclerView
                .VERTICAL, false)
        val adapter =
            OrdersAdapter(ordersList, requireActivity().applicationContext)

        requireView().ordersRecyclerView.adapter = adapter
    }

    /**
     * Shows the spinner and hides the list until the response arrives. Does nothing when the
     * fragment has no activity.
     */
    private fun getMyOrders() {

        try {
            if (activity != null) {
                requireView().spin_kit.visibility = View.VISIBLE
                requireView().ordersRecyclerView.visibility = View.GONE

                // The request runs on the IO scheduler and its result is handled on the main
                // thread. A missing token is passed as the text of toString().
                disposable = client.getUserOrders(
                    sp.getString(Constants.userToken).toString()
                ).subscribeOn(
                    Schedulers.io()
                ).observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response ->

                        allOrdersList = mutableListOf()
                        // The fragment may be detached by the time the response arrives, so the
                        // list is only rebuilt while an activity is attached.
                        if (activity != null) {
                            for (order in response.data) {
                                val currentDate = Date()
                                val orderDate = asDate(order.created_at).time
                                // Results are not used
                                isYesterDay(orderDate)
                                currentDate.after(asDate(order.created_at))
                                asDate(order.created_at).before(currentDate)

                                // Pending orders are listed for every driver. Any other status is
                                // listed only when the stored user delivers or placed the order.
                                if (order.status_slug.equals("pending")) {

                                    // The cutoff is exactly 24 hours before now. Setting UTC does
                                    // not change timeInMillis, because that value is an absolute
                                    // instant.
                                    val calendar: Calendar = Calendar.getInstance()
                                    calendar.timeZone =
                                        TimeZone.getTimeZone("UTC")
                                    calendar.add(Calendar.DATE, -1)
                                    // The cutoff is inclusive. With now at 10:00 on the 5th, a
                                    // pending order created at 10:00 on the 4th is kept, and one
                                    // created at 09:59 is dropped.
                                    if (orderDate >= calendar.timeInMillis) {
                                        allOrdersList.add(order)
                                    }

                                } else if (order.provider != null && order.provider.id == sp
                                        .getInt(
                                            Constants.userID
                                        ) || order.user?.id == sp.getInt(Constants.userID)
                                ) {
                                    // Because && binds tighter than ||, the order is kept when a
                                    // non-null provider matches the stored user ID or when the
                                    // order's user matches it. A null user compares as not equal.
                                    allOrdersList.add(order)

                                }
                            }

                            // Selecting a tab that is already selected calls onTabReselected, not
                            // onTabSelected, so the list is filled here directly first.
                            getCurrentOrders()
                            if (requireView().ordersTabLayout != null) {
                                requireView().ordersTabLayout.getTabAt(0)!!.select()
                            } else getCurrentOrders()
                            // Stops the pull-to-refresh indicator when the fetch started from a
                            // swipe.
                            if (requireView().ordersSwipeToRefresh.isRefreshing) {
                                requireView().ordersSwipeToRefresh.isRefreshing = false
                            }
                            requireView().spin_kit.visibility = View.GONE
                            requireView().ordersRecyclerView.visibility = View.VISIBLE
                        }
                    }, {
                        // On failure the list is hidden along with the spinner, so the screen
                        // stays empty until the next fetch.
                        if (requireView().ordersSwipeToRefresh.isRefreshing) {
                            requireView().ordersSwipeToRefresh.isRefreshing = false
                        }
                        requireView().spin_kit.visibility = View.GONE
                        requireView().ordersRecyclerView.visibility = View.GONE
                        // A failure is not sent again; pulling the list down asks once more.
                    })
            }
        } catch (e: Exception) {

        }

    }

    /**
     * Returns true when the year matches yesterday's year and yesterday's month and day are each
     * at least the order's. For example, with yesterday on March 4, an order on March 3 gives
     * true, while an order on February 10 gives false because 4 is less than 10.
     */
    fun isYesterDay(date: Long): Boolean {
        val today: Calendar = Calendar.getInstance()
        val orderDay = Calendar.getInstance()
        orderDay.timeInMillis = date

        // The day is subtracted in the default time zone before switching to UTC. The fields read
        // below are then computed in UTC.
        today.add(Calendar.DATE, -1)
        today.timeZone =
            TimeZone.getTimeZone("UTC")
        return today.get(
            Calendar
                .YEAR
        ) == orderDay.get(
            Calendar
                .YEAR
        ) && today.get(Calendar.MONTH) >= orderDay.get(Calendar.MONTH) && today
            .get(Calendar.DAY_OF_MONTH) >=
                orderDay.get(
                    Calendar
                        .DAY_OF_MONTH
                )
    }


    /**
     * Appends the response to allOrdersList without clearing it first, so repeated calls add the
     * same orders again.
     */
    private fun getAcceptedOrders() {
        disposable = client.getAcceptedOrders(
            true,
            MyPreferenceManager(requireActivity().applicationContext).getInt(Constants.userID)
            , 1000
        ).subscribeOn(
            Schedulers.io()
        ).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                allOrdersList.addAll(response.data)
                // Fills the list directly for the same reason as after the main fetch: reselecting
                // tab 0 does not call onTabSelected.
                getCurrentOrders()
                if (requireView().ordersTabLayout != null) {
                    requireView().ordersTabLayout.getTabAt(0)!!.select()
                } else getCurrentOrders()
            },
                {
                    // A failed request leaves the list as it is; it is not sent again.
                })
    }

    /**
     * Only the most recent subscription is held, so only that one is disposed. The new offer
     * receiver added in setup is removed; the next resume adds it again.
     */
    override fun onPause() {
        super.onPause()
        disposable?.dispose()
        NotificationCenter().removeObserver(requireActivity().applicationContext, newOrderOffer)
    }
}
