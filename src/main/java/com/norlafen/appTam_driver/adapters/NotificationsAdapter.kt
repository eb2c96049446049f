/*
 * Shows a list of notifications as rows, each with an avatar, a text line and a relative time in
 * Arabic or English. onCreateViewHolder inflates a row, and onBindViewHolder fills it from the
 * matching NotificationData. Rows with an order show the message and an order party's image. Rows
 * without an order show a localized title. Tapping a row opens a screen chosen from the order and
 * its status, and a long press passes the row position to the supplied listener.
 */
package com.norlafen.appTam_driver.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.github.marlonlom.utilities.timeago.TimeAgo
import com.github.marlonlom.utilities.timeago.TimeAgoMessages
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.order.OrderChatActivity
import com.norlafen.appTam_driver.activites.notification_details.NotificationDetailActivity
import com.norlafen.appTam_driver.activites.order.offers.show_offers.ShowAllOrderOffersActivity
import com.norlafen.appTam_driver.models.NotificationData
import com.norlafen.appTam_driver.utils.Constants
import com.norlafen.appTam_driver.utils.LocaleHelper
import com.norlafen.appTam_driver.utils.MyPreferenceManager

import java.util.Date
import java.util.Locale

class NotificationsAdapter(
    val items: List<NotificationData>, val context: Context,
    private val btnlistener: notificationsAdapterClickListener
) : RecyclerView.Adapter<NotificationsAdapter.ViewHolder>() {
    /**
     * Built once in init and given to every Glide request as its defaults, so each avatar shows
     * ic_17 while loading and uses Glide's automatic disk caching.
     */
    private val requestOptions: RequestOptions

    init {
        requestOptions = RequestOptions()
            .placeholder(R.drawable.ic_17)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Holds the row's views, looked up once when the row is inflated, so binding a recycled
         * row does not search the layout again.
         */
        var userImg: ImageView = view.findViewById(R.id.userImg)
        var notificationTxt: TextView = view.findViewById(R.id.notificationTxt)
        var notificationTime: TextView = view.findViewById(R.id.notificationTime)
        /**
         * onBindViewHolder writes the time text here, while notificationTime is set to GONE on
         * every path.
         */
        var notificationTime_: TextView = view.findViewById(R.id.notificationTime_)

    }

    /**
     * Implemented by the screen that owns the list; onBtnClick gets the adapter position of a
     * long-pressed row.
     */
    interface notificationsAdapterClickListener {
        fun onBtnClick(position : Int)
    }

    companion object{
         /**
          * Lives in the companion, so there is one slot shared by every instance of this adapter;
          * each bind overwrites it with this adapter's listener.
          */
         var mClickListener : notificationsAdapterClickListener?=null
    }

    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int
    ) {


        mClickListener=btnlistener

        val mCurrentItem = items[position]

        // Resets visibility and the shown time first so a recycled holder does not keep the state
        // from its previous row.
        holder.notificationTime.visibility = View.GONE
        holder.notificationTime_.text = ""

        // Reduces the app language to "ar" when it contains "ar" and to "en" otherwise, so "fr"
        // gives "en"; Lang then chooses the TimeAgo locale.
        val language = LocaleHelper.getLanguage(context)!!
        var Lang="en"
        if (language.contains("ar")){
            Lang="ar"
        }else{
            Lang="en"
        }

        if (mCurrentItem.order!=null) {

            val data = mCurrentItem.order

            holder.notificationTxt.text = mCurrentItem.message

            var image = ""

            // Chooses the other party's avatar: drivers see the order's user first, with the
            // provider as fallback, and other user types see the provider first. A missing image
            // becomes "", and if the order has neither party, image stays "".
            if (MyPreferenceManager(holder.itemView.context).getString(Constants.userType) == "driver") {
               if (data.user!=null){
                   image = data.user.image ?: ""
               }else if (data.provider!=null){
                   image = data.provider.image ?: ""
               }
            }else{
                if (data.provider!=null){
                    image = data.provider.image ?: ""
                }else if (data.user!=null){
                    image = data.user.image ?: ""
                }
            }

            Glide.with(holder.itemView.context)
                .setDefaultRequestOptions(requestOptions)
                .load(image)
                .transform(CenterCrop(), RoundedCorners(100))
                .into(holder.userImg)


            // Parses created_at with stringToDate first. If that throws, it retries with
            // stringToDate_. If both throw, the time label stays empty instead of showing stale text.
            try {
                val locale = Locale(Lang)
                val messages =
                    TimeAgoMessages.Builder().withLocale(locale).build()

                // Turns created_at into epoch milliseconds; TimeAgo.using then compares that to
                // the current time and writes a phrase in the chosen locale.
                val pubTime =
                    Constants.stringToDate(data.created_at).time

                val timeAgo = TimeAgo.using(pubTime, messages)

                holder.notificationTime_.text = timeAgo

            } catch (e: Exception) {
                try {
                    val locale = Locale(Lang)
                    val messages =
                        TimeAgoMessages.Builder().withLocale(locale).build()

                    val pubTime =
                        Constants.stringToDate_(data.created_at).time

                    val timeAgo = TimeAgo.using(pubTime, messages)

                    holder.notificationTime_.text = timeAgo

                }catch (e: Exception){
                    // The label was already hidden at the start of the bind, and notificationTime_
                    // keeps the empty text set there.
                    holder.notificationTime.visibility = View.GONE
                }
            }

        }else{

            holder.notificationTxt.text = mCurrentItem.message

            // Repeats the "ar" check from the top of the bind, so the title language always
            // matches the TimeAgo locale.
            val language = LocaleHelper.getLanguage(context)!!
            if (language.contains("ar")){
                holder.notificationTxt.text = mCurrentItem.title_ar
            }else{
                holder.notificationTxt.text = mCurrentItem.title_en
            }


            try {
                val locale = Locale(Lang)
                val messages =
                    TimeAgoMessages.Builder().withLocale(locale).build()

                // A missing created_at falls back to the current time, so the row shows the phrase
                // for "now" rather than failing.
                val pubTime: Long =
                    if (mCurrentItem.created_at!=null){
                        Constants.stringToDate(mCurrentItem.created_at).time
                    }else{
                        Date().time
                    }

                val timeAgo = TimeAgo.using(pubTime, messages)
                holder.notificationTime_.text = timeAgo

            } catch (e: Exception) {
                try {
                    val locale = Locale(Lang)
                    val messages =
                        TimeAgoMessages.Builder().withLocale(locale).build()

                    val pubTime: Long =
                        if (mCurrentItem.created_at!=null){
                            Constants.stringToDate_(mCurrentItem.created_at).time
                        }else{
                            Date().time
                        }

                    val timeAgo = TimeAgo.using(pubTime, messages)
                    holder.notificationTime_.text = timeAgo

                }catch (e: Exception){
                    holder.notificationTime.visibility = View.GONE
                }
            }

            // Rows without an order have no party to draw, so an empty model is loaded with the
            // shared request options.
            Glide.with(holder.itemView.context)
                .setDefaultRequestOptions(requestOptions)
                .load("")
                .transform(CenterCrop(), RoundedCorners(100))
                .into(holder.userImg)
        }

        // notificationTime always ends hidden here, so notificationTime_, where the branches above
        // write the time, is the only time label that can show.
        holder.notificationTime.visibility = View.GONE

        // The click uses the item captured at bind time. When it has neither an order nor a
        // message, or its order status matches no case below, nothing opens.
        holder.itemView.setOnClickListener(View.OnClickListener {

            val data = mCurrentItem

            val message = data.message

            // A notification without an order (an admin one) opens on its own.
            if (data.order == null) {
                // FLAG_ACTIVITY_NEW_TASK lets the adapter's context start an activity even when
                // that context is not an Activity.
                context.startActivity(Intent(context, NotificationDetailActivity::class.java).also {
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    it.putExtra("notificationData", data)
                })
            } else if (message != null) {
                // Opens the offers list only when the message contains one of the two fixed
                // phrases and the order is still "pending"; the notification id is passed along
                // with the order id.
                if ((message.contains("New Order delivery Request was Added") || message.contains("تم أضافه عرض جديد علي طلبك"))
                    && data.order.status_slug == "pending") {
                    context.startActivity(Intent(context, ShowAllOrderOffersActivity::class.java).also {
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        it.putExtra("orderId", data.order.id)
                        it.putExtra("notificationId", data.id)
                    })
                } else if (data.order.status_slug == "accepted"
                    || data.order.status_slug == "received"
                    || data.order.status_slug == "on_way"
                    || data.order.status_slug == "arrived"
                    || data.order.status_slug == "delivered") {
                    // Orders from "accepted" through "delivered" open the order chat, started from
                    // the row's own view context with the order from the list.
                    holder.itemView.context.startActivity(
                        Intent(holder.itemView.context, OrderChatActivity::class.java).also {
                            it.putExtra("orderData", items[position].order)
                        })
                }
            }

        })
        // A long press asks the listener to delete the row's notification.
        holder.itemView.setOnLongClickListener {
            // adapterPosition is read when the press happens, not at bind time, so the position is
            // current even if rows have moved since the bind.
            btnlistener.onBtnClick(holder.adapterPosition)
            // Returning true consumes the long press, so the click listener above does not also
            // fire for the same touch.
            true
        }

        setAnimation(holder.itemView)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        // Passing parent lets the row's layout parameters resolve against the RecyclerView, and
        // false leaves attaching the row to the RecyclerView.
        val listItem = layoutInflater.inflate(
            R.layout.notification_row_item,
            parent,
            false
        )
        return ViewHolder(listItem)
    }

    override fun getItemCount(): Int {
        // The list is fixed when the adapter is constructed, so the count only changes if that
        // list object itself changes.
        return items.size
    }

    private fun setAnimation(viewToAnimate: View) {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (viewToAnimate.animation == null) {
            // Loads the platform's fade-in animation and attaches it to the row with setAnimation
            // instead of starting it directly.
            val animation = AnimationUtils.loadAnimation(
                viewToAnimate.context,
                android.R.anim.fade_in
            )
            viewToAnimate.animation = animation
        }
    }


}
