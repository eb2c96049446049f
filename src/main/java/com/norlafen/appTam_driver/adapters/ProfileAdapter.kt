/*
 * Shows profile rows in a RecyclerView and routes taps on them to other screens or to the host's
 * listener. Each ProfileModel's type picks the row layout: type 0 shows a formatted number, type 1
 * shows the add-coupon button, and any other type shows a navigation arrow. The click handler set
 * in onBindViewHolder compares the row name with localized string resources to choose what to
 * open. Balance taps go back to the host through ProfileAdapterClickListener, and every launch
 * adds FLAG_ACTIVITY_NEW_TASK because the stored context need not be an Activity.
 */
package com.norlafen.appTam_driver.adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.contact.ContactUsActivity
import com.norlafen.appTam_driver.activites.coupon.AddCouponActivity
import com.norlafen.appTam_driver.activites.join.JoinUsActivity
import com.norlafen.appTam_driver.activites.user.profile.settings.ProfileSettingsActivity
import com.norlafen.appTam_driver.activites.web.WebActivity
import com.norlafen.appTam_driver.models.ProfileModel
import com.norlafen.appTam_driver.utils.Constants
import com.norlafen.appTam_driver.utils.MyPreferenceManager

import java.net.URLEncoder
import java.text.NumberFormat
import java.util.Locale

class ProfileAdapter(private val items: List<ProfileModel>, val context: Context, val btnlistener: ProfileAdapterClickListener) :
    RecyclerView.Adapter<ProfileAdapter.ViewHolder>() {

    /**
     * Shared by every adapter instance; each bind overwrites it with this adapter's listener, so
     * it holds whichever adapter bound a row last.
     */
    companion object {
        var mClickListener: ProfileAdapterClickListener? = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.profile_row_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        mClickListener = btnlistener
        val myModel = items[position]

        holder.img.setImageDrawable(myModel.img)
        holder.nameLbl.text = myModel.name

        val format = NumberFormat.getInstance(Locale.ENGLISH)

        when (myModel.type) {
            0 -> {
                // The number is parsed as English-formatted text, which throws if the text can't
                // be parsed, and the result is rounded to a whole number. The name checks below
                // then replace this text in every case.
                val number: Number = format.parse(myModel.number.toString())
                holder.counter.text = String.format("%.0f", number.toDouble())
                holder.counter.visibility = View.VISIBLE
                // Balance keeps two decimals, for example 12.345 becomes "12.35"; every other name
                // rounds to a whole number, for example 12.5 becomes "13".
                if(myModel.name == context.getString(R.string.balance)) {
                    // The !! throws if the preference manager instance is null.
                    val type = MyPreferenceManager.getInstance(context)!!
                        .getString(Constants.userType)
                    if(type == "driver"){
                        holder.counter.text = String.format(Locale.ENGLISH, "%.2f", myModel.number)
                    }else{
                        holder.counter.text = String.format(Locale.ENGLISH, "%.2f", myModel.number)
                    }
                }else if(myModel.name == context.getString(R.string.totalIncome)){
                    holder.counter.text = String.format(Locale.ENGLISH, "%.0f", myModel.number)
                }else if(myModel.name == context.getString(R.string.rates_)){
                    holder.counter.text = String.format(Locale.ENGLISH, "%.0f", myModel.number)
                }else if(myModel.name == context.getString(R.string.orders_)){
                    holder.counter.text = String.format(Locale.ENGLISH, "%.0f", myModel.number)
                }else{
                    holder.counter.text = String.format(Locale.ENGLISH, "%.0f", myModel.number)
                }

                holder.addCouponBtn.visibility = View.GONE
                holder.arrowImg.visibility = View.GONE
            }
            1 -> {
                holder.addCouponBtn.visibility = View.VISIBLE
                holder.counter.visibility = View.GONE
                holder.arrowImg.visibility = View.GONE

            }
            else -> {
                holder.arrowImg.visibility = View.VISIBLE
                // Rate-app rows navigate away, but they hide the arrow even though they fall in
                // the arrow branch.
                if(myModel.name == context.getString(R.string.rateApp))
                    holder.arrowImg.visibility = View.GONE

                holder.addCouponBtn.visibility = View.GONE
                holder.counter.visibility = View.GONE
            }
        }

        // The listener captures this bind's model and position, so a recycled holder gets a fresh
        // one on every bind. Names that match none of the branches, such as total income or
        // orders, do nothing when tapped.
        holder.itemView.setOnClickListener {
            // Type 1 rows open the coupon screen from anywhere on the row, not only from the
            // button.
            if(myModel.type == 1){
                start_Activity(AddCouponActivity(), context)
            }else{

                if(myModel.name == context.getString(R.string.accountSettings)){
                    start_Activity(ProfileSettingsActivity(), context)
                }else if(myModel.name == context.getString(R.string.joinToUs)){
                    start_Activity(JoinUsActivity(), context)
                }else if(myModel.name == context.getString(R.string.terms)){
                    // Terms and privacy share one web screen; the boolean extra tells it which
                    // page to load.
                    val i = Intent(context, WebActivity::class.java)
                    i.putExtra("pageTitle", context.getString(R.string.terms))
                    i.putExtra("isFromTerms", true)
                    i.addFlags(FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(i)
                }else if(myModel.name == context.getString(R.string.privacy)){
                    val i = Intent(context, WebActivity::class.java)
                    i.putExtra("pageTitle", context.getString(R.string.privacy))
                    i.putExtra("isFromTerms", false)
                    i.addFlags(FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(i)
                }else if(myModel.name == context.getString(R.string.rateApp)){
                    val appPackageName: String = "com.norlafen.appTam_driver"
                    // A market: URI opens this package's store listing; no fallback is given if no
                    // app handles that scheme.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName"))
                    intent.addFlags(FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                }else if(myModel.name == context.getString(R.string.whatsapp)){
                    // The !! throws here, at tap time, if the about data hasn't been loaded. The
                    // contact value is appended as is, and only the fixed message text is
                    // URL-encoded.
                    val whatsappUrl = "https://api.whatsapp.com/send?phone=" + Constants.aboutData!!.contact + "&text=" + URLEncoder.encode("مساعدة", "UTF-8")
                    try {
                        val pm = context.packageManager
                        val sIntent = Intent(Intent.ACTION_VIEW)
                        sIntent.setPackage("com.whatsapp")
                        sIntent.data = Uri.parse(whatsappUrl)
                        // First targets the messaging app's package. If nothing resolves, the same
                        // URL is sent to any viewer, such as a browser.
                        if (sIntent.resolveActivity(pm) != null) {
                            sIntent.addFlags(FLAG_ACTIVITY_NEW_TASK)
                            context.startActivity(sIntent)
                        }else {
                            val intent = Intent(Intent.ACTION_VIEW)
                            intent.data = Uri.parse(whatsappUrl)
                            intent.addFlags(FLAG_ACTIVITY_NEW_TASK)
                            context.startActivity(intent)
                        }


                    } catch (e: Exception) {
                        // Any launch failure retries with the unrestricted intent. This retry is
                        // not guarded itself, so a second failure propagates.
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(whatsappUrl)
                        intent.addFlags(FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                    }
                } else if(myModel.name == context.getString(R.string.contactUs)){
                    start_Activity(ContactUsActivity(), context)
                } else if(myModel.name == context.getString(R.string.balance)){
                    // The position is the one captured at bind time, not re-read when the tap
                    // happens.
                    btnlistener.onBtnClick(position)
                } else if(myModel.name == context.getString(R.string.rates_)){
                    start_Activity(com.norlafen.appTam_driver.activites.user.profile.comments.RatesActivity(), context)
                }

            }
        }

        holder.addCouponBtn.setOnClickListener {
            start_Activity(AddCouponActivity(), context)
        }

        // Runs on every bind, but it only has an effect for views that don't already carry an
        // animation.
        setAnimation(holder.itemView)
    }


    override fun getItemCount() = items.size

    /**
     * Here is the key method to apply the animation
     */
    private fun setAnimation(viewToAnimate: View) {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (viewToAnimate.animation == null) {
            val animation = AnimationUtils.loadAnimation(viewToAnimate.context, android.R.anim.fade_in)
            viewToAnimate.animation = animation
        }
    }

    /**
     * View lookups happen once per holder, and onBindViewHolder reuses the results.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var img: ImageView = view.findViewById(R.id.img)
        var nameLbl: TextView = view.findViewById(R.id.nameLbl)
        var counter: TextView = view.findViewById(R.id.counter)
        var arrowImg: ImageView = view.findViewById(R.id.arrowImg)
        var addCouponBtn: Button = view.findViewById(R.id.addCouponBtn)
    }

    /**
     * Only the runtime class of the passed instance is used to build the explicit intent. The
     * new-task flag lets a non-Activity context start the activity.
     */
    fun start_Activity(activity: Activity, context: Context) {
        val i = Intent(context, activity.javaClass)
        i.addFlags(FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(i)
    }

    /**
     * The host implements this to handle balance-row taps.
     */
    interface ProfileAdapterClickListener {
        fun onBtnClick(position: Int)
    }

    /**
     * Glide options set a placeholder drawable and automatic disk caching.
     */
    private val requestOptions: RequestOptions = RequestOptions()
        .placeholder(R.drawable.logo2)
        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
}
