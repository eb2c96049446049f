/*
 * Fills a settings list from ProfileModel rows, each inflated from profile_row_item. Which extra
 * widget shows depends on the model's type and on whether its name equals a localized string
 * resource. Taps act only on type 2 rows, again chosen by name: open EditProfileActivity, swap the
 * app language between Arabic and English and restart the process through relaunch, or open a web
 * page in an external viewer. Names must come from the same string resources as the context, or no
 * branch matches.
 */
package com.norlafen.appTam_driver.adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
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
import com.norlafen.appTam_driver.activites.user.profile.settings.EditProfileActivity
import com.norlafen.appTam_driver.models.ProfileModel
import com.norlafen.appTam_driver.utils.LocaleHelper

class ProfileSettingsAdapter(private val items: List<ProfileModel>,
                             internal val context: Context
) : RecyclerView.Adapter<ProfileSettingsAdapter.ViewHolder>() {
    private val requestOptions: RequestOptions = RequestOptions()
            .placeholder(R.drawable.logo2)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model = items[position]
        // The image is hidden for every row, whatever its type.
        holder.img.visibility = View.GONE
        holder.nameLbl.text = model.name

        // Type 0 shows the counter unless the row is the version row, type 1 shows the coupon
        // button, and any other type shows the arrow for the edit-profile row and hides the
        // counter for the rest.
        when (model.type) {
            0 -> if (model.name == context.getString(R.string.version)) {
                holder.counter.visibility = View.GONE
            } else holder.counter.visibility = View.VISIBLE
            1 -> holder.addCouponBtn.visibility = View.VISIBLE
            else -> if (model.name == context.getString(R.string.editProfile))
                holder.arrowImg.visibility = View.VISIBLE
            else holder.counter.visibility = View.GONE

        }

        holder.itemView.setOnClickListener(View.OnClickListener {

            // Rows of type 0 or 1 get a listener that does nothing.
            if (model.type == 2) {
                if (model.name == context.getString(R.string.editProfile)) {
                  start_Activity(EditProfileActivity(),context)

                } else if (model.name == context.getString(R.string.langSetting)) {

                    val lang = LocaleHelper.getLanguage(context)
                    // A null language throws here; any code containing "en" switches to Arabic,
                    // and every other code, "ar" included, switches to English.
                    if (lang!!.contains("en")) {
                        LocaleHelper.setLocale(context, "ar")
                    } else {
                        LocaleHelper.setLocale(context, "en")
                    }
                    // Sleeps the calling thread, here the main thread, for one second before the
                    // restart.
                    Thread.sleep(1000)
                    relaunch()
                } else if (model.name == context.getString(R.string.howToworkWithDan)) {
                    val i = Intent(Intent.ACTION_VIEW)
                    i.data = Uri.parse("https://driver-portal.example/ar/page/howToJoinUs")
                    // Needed because the context may not be an Activity, and starting an activity
                    // from a non-Activity context requires a new task.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(i)
                }

            }


        })
        // Runs on every bind, but attaches the fade-in only when the view has no animation yet.
        setAnimation(holder.itemView)


    }

    /**
     * Builds a clear-task restart intent for the launcher component, starts it, then ends the
     * current process with status 0, so the app comes back in a fresh process. A package with no
     * launch intent throws at the null assertion.
     */
    internal fun relaunch() {
        val originalIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val intent = Intent.makeRestartActivityTask(originalIntent!!.component)
        context.startActivity(intent)
        Runtime.getRuntime().exit(0)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflated without attaching, since RecyclerView adds the row itself.
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.profile_row_item, parent, false))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var img: ImageView = view.findViewById(R.id.img)
        var nameLbl: TextView = view.findViewById(R.id.nameLbl)
        var counter: TextView = view.findViewById(R.id.counter)
        var arrowImg: ImageView = view.findViewById(R.id.arrowImg)
        var addCouponBtn: Button = view.findViewById(R.id.addCouponBtn)

    }


    /**
     * Loads the platform fade-in once per view and keeps it as the view's animation.
     */
    private fun setAnimation(viewToAnimate: View) {
        if (viewToAnimate.animation == null) {
            viewToAnimate.animation = AnimationUtils.loadAnimation(viewToAnimate.context, android.R.anim.fade_in)
        }
    }

    /**
     * Only the class of the given instance is used to build the intent; the flag lets a
     * non-Activity context start it.
     */
    fun start_Activity(activity: Activity,context:Context) {
        val loadIntent =  Intent(context, activity.javaClass)
        loadIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(loadIntent)

    }
}
