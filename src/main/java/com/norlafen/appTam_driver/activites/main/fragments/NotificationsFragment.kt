/*
 * Lists the signed-in user's notifications together with the admin notifications, newest first,
 * and deletes one or all of them on the server. When the isLogged flag is set, each onResume runs
 * setup, which starts a two-step load. getNotifications replaces notificationList with the user's
 * items and then calls getAdminNotifications, which appends the admin items and rebinds the
 * adapter. Deletions edit notificationList in place and notify the current adapter, so positions
 * in the list and the adapter must agree. Every failed request falls back to getNotifications, and
 * onPause disposes only the request held last in disposable.
 */
package com.norlafen.appTam_driver.activites.main.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.github.arturogutierrez.Badges
import com.github.arturogutierrez.BadgesNotSupportedException
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.adapters.NotificationsAdapter
import com.norlafen.appTam_driver.models.NotificationData
import com.norlafen.appTam_driver.utils.APIClient
import com.norlafen.appTam_driver.utils.Constants
import com.norlafen.appTam_driver.utils.MyPreferenceManager
import com.norlafen.appTam_driver.utils.asDate_
import com.norlafen.appTam_driver.utils.asShortDate
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_notifications.*

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [NotificationsFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class NotificationsFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    /**
     * Created on first use from the activity's application context.
     */
    val client: APIClient by lazy {
        APIClient.create(requireActivity().applicationContext)
    }
    lateinit var sp: MyPreferenceManager
    /**
     * Holds only the newest request; onPause disposes that one.
     */
    var disposable: Disposable? = null
    /**
     * Set by getNotifications; getAdminNotifications binds a local adapter of its own instead.
     */
    var notificationsAdapter: NotificationsAdapter? = null
    /**
     * The list the adapter shows: getNotifications replaces it, getAdminNotifications appends to
     * it, and delete positions index into it.
     */
    var notificationList: MutableList<NotificationData> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    /**
     * Both branches inflate the same layout; the catch only makes a second attempt.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return try {
            inflater.inflate(R.layout.fragment_notifications, container, false)
        }catch (e: Exception){
            inflater.inflate(R.layout.fragment_notifications, container, false)
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment NotificationsFragment.
         */
        @JvmStatic fun newInstance(param1: String, param2: String) =
                NotificationsFragment().apply {
                    // Stored as arguments so onCreate can read them back after the fragment is
                    // recreated.
                    arguments = Bundle().apply {
                        putString(ARG_PARAM1, param1)
                        putString(ARG_PARAM2, param2)
                    }
                }
    }

    override fun onResume() {
        super.onResume()
        try{
            // The catch hides failures from both the preference lookup and setup.
            sp = MyPreferenceManager.getInstance(requireActivity().applicationContext)!!
            setup()
        }catch (e: Exception){}

    }


    private fun setup() {
        // These views come from kotlinx synthetic properties, which are resolved against the
        // fragment's view, so setup must run after onCreateView.
        toolbarTitle.text = getString(R.string.notifications)
        menuBtnlayout.visibility = View.GONE
        notificationRecyclerView.layoutManager = LinearLayoutManager(requireActivity().applicationContext, LinearLayoutManager.VERTICAL, false)
        // Logged-out users get no request; the spinner is just hidden.
        if (sp.getBoolean(Constants.isLogged)) {
            getNotifications()
        }else{
            spin_kit.visibility = View.GONE
        }
        notificationsSwipeToRefresh.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(requireActivity().applicationContext, R.color.colorPrimary))
        notificationsSwipeToRefresh.setColorSchemeColors(Color.WHITE)
        notificationsSwipeToRefresh.setOnRefreshListener {
            if (sp.getBoolean(Constants.isLogged)) {
                getNotifications()
            }else{
                spin_kit.visibility = View.GONE
            }
        }
        // The floating button deletes all notifications; it is only shown after a load that
        // returned items.
        floatingActionButton.setOnClickListener {
            deleteAllNotifications()
        }
        try{
            Badges.removeBadge(context)
        }catch (e: BadgesNotSupportedException){

        }
    }
    /**
     * First step of the load: fetches the user's notifications with the stored token, then chains
     * into getAdminNotifications on success.
     */
    private fun getNotifications() {
        spin_kit.visibility = View.VISIBLE
        notificationRecyclerView.visibility = View.GONE
        disposable = client.getUserNotifications(sp.getString(Constants.userToken).toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { result ->
                            notificationList = result.data
                            // The delete-all button shows only when this response has items.
                            if (result.data.size > 0){
                                floatingActionButton.visibility = View.VISIBLE
                            }else{
                                floatingActionButton.visibility = View.GONE
                            }
                            // Sorted newest first by asDate_. If parsing throws for any item, the
                            // whole list is sorted again with asShortDate instead.
                            try {
                                notificationList = notificationList.sortedByDescending { asDate_(it.created_at) }.toMutableList()
                            }catch (e: Exception){
                                notificationList = notificationList.sortedByDescending { asShortDate(it.created_at) }.toMutableList()
                            }
                            // A tapped position is looked up in notificationList at tap time, so
                            // it must still match the adapter's rows.
                            notificationsAdapter = NotificationsAdapter(notificationList, requireActivity().applicationContext, object : NotificationsAdapter.notificationsAdapterClickListener {
                                override fun onBtnClick(position: Int) {
                                    deleteNotification(notificationList[position].id, position)
                                }
                            })
                            notificationRecyclerView.adapter = notificationsAdapter
                            // The enter transition waits until the list is about to draw; the
                            // listener returns true so that frame is drawn.
                            postponeEnterTransition()
                            notificationRecyclerView.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                                override fun onPreDraw(): Boolean {
                                    startPostponedEnterTransition()
                                    return true
                                }
                        
                            })
                            if (notificationsSwipeToRefresh?.isRefreshing!!) {
                                notificationsSwipeToRefresh?.isRefreshing = false
                            }
                            spin_kit.visibility = View.GONE
                            notificationRecyclerView.visibility = View.VISIBLE
                            // The admin notifications are requested only after the user list is
                            // shown, and each call replaces disposable.
                            getAdminNotifications()
                        },
                        {error ->
                            if (notificationsSwipeToRefresh != null){
                                if (notificationsSwipeToRefresh?.isRefreshing!!) {
                                    notificationsSwipeToRefresh?.isRefreshing = false
                                }
                                spin_kit.visibility = View.GONE
                                notificationRecyclerView.visibility = View.GONE
                                // Retries only while the view still exists; the request is sent
                                // again at once with no limit.
                                getNotifications()
                            }


                        }
                )
    }
    /**
     * Second step of the load: admin notifications, requested without the user token, are appended
     * to notificationList. The combined list is then re-sorted and a new adapter is bound.
     */
    internal fun getAdminNotifications() {
        spin_kit.visibility = View.VISIBLE
        notificationRecyclerView.visibility = View.GONE
        disposable = client.getAdminNotifications()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    notificationList.addAll(result.data)
                    if (result.data.size > 0){
                        floatingActionButton.visibility = View.VISIBLE
                    }else{
                        floatingActionButton.visibility = View.GONE
                    }
                    try {
                        // Same fallback as in getNotifications: one parse failure switches the
                        // whole sort to asShortDate.
                        notificationList = notificationList.sortedByDescending { asDate_(it.created_at) }.toMutableList()
                    }catch (e: Exception){
                        notificationList = notificationList.sortedByDescending { asShortDate(it.created_at) }.toMutableList()
                    }
                    val notificationsAdapter = NotificationsAdapter(notificationList, requireActivity().applicationContext, object : NotificationsAdapter.notificationsAdapterClickListener {
                        override fun onBtnClick(position: Int) {
                            deleteNotification(notificationList[position].id, position)
                        }
                    })
                    notificationRecyclerView.adapter = notificationsAdapter
                    postponeEnterTransition()
                    notificationRecyclerView.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                        override fun onPreDraw(): Boolean {
                            startPostponedEnterTransition()
                            return true
                        }

                    })
                    if (notificationsSwipeToRefresh?.isRefreshing!!) {
                        notificationsSwipeToRefresh?.isRefreshing = false
                    }
                    spin_kit.visibility = View.GONE
                    notificationRecyclerView.visibility = View.VISIBLE
                },
                {error ->
                    if (notificationsSwipeToRefresh != null){
                        if (notificationsSwipeToRefresh?.isRefreshing!!) {
                            notificationsSwipeToRefresh?.isRefreshing = false
                        }
                        spin_kit.visibility = View.GONE
                        notificationRecyclerView.visibility = View.GONE
                        // An error here restarts the whole load from the user notifications.
                        getNotifications()
                    }


                }
            )
    }

    /**
     * index is the adapter position at tap time. The row is removed only when the reply string
     * contains "deleted"; otherwise the list is left as it was.
     */
    private fun deleteNotification(notificationID: Int, index: Int) {
        spin_kit.visibility = View.VISIBLE
        disposable = client.deleteNotification(notificationID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { result ->
                            if (result.contains("deleted")){
                                notificationList.removeAt(index)
                                // notifyItemRemoved shifts the later rows without rebinding the
                                // whole list.
                                notificationRecyclerView.adapter!!.notifyItemRemoved(index)
                            }
                            if (notificationsSwipeToRefresh?.isRefreshing!!) {
                                notificationsSwipeToRefresh?.isRefreshing = false
                            }
                            spin_kit.visibility = View.GONE
                            notificationRecyclerView.visibility = View.VISIBLE
                        },
                        {error ->
                            if (notificationsSwipeToRefresh?.isRefreshing!!) {
                                notificationsSwipeToRefresh?.isRefreshing = false
                            }
                            spin_kit.visibility = View.GONE
                            notificationRecyclerView.visibility = View.GONE
                            // A failed delete hides the list and reloads everything from the user
                            // notifications.
                            getNotifications()
                        }
                )
    }
    /**
     * Deletes every notification on the server. On a reply containing "deleted" the list is
     * cleared in place and the adapter refreshed. The delete-all button is hidden on success and
     * on error alike.
     */
    private fun deleteAllNotifications() {
        spin_kit.visibility = View.VISIBLE
        disposable = client.deleteAllNotification()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { result ->
                            if (result.contains("deleted")){
                                notificationList.clear()
                                notificationRecyclerView.adapter!!.notifyDataSetChanged()
                            }
                            if (notificationsSwipeToRefresh?.isRefreshing!!) {
                                notificationsSwipeToRefresh?.isRefreshing = false
                            }
                            spin_kit.visibility = View.GONE
                            notificationRecyclerView.visibility = View.VISIBLE
                            floatingActionButton.visibility = View.GONE
                        },
                        {error ->
                            if (notificationsSwipeToRefresh?.isRefreshing!!) {
                                notificationsSwipeToRefresh?.isRefreshing = false
                            }
                            spin_kit.visibility = View.GONE
                            floatingActionButton.visibility = View.GONE
                            notificationRecyclerView.visibility = View.GONE
                            getNotifications()

                        }
                )
    }

    override fun onPause() {
        super.onPause()
        // Cancels only the request held last in disposable.
        if (disposable != null) {
            disposable!!.dispose()
        }
    }
}
