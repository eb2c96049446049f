/*
 * Lists ServiceData cards, each sized to about half the screen width. The name and description
 * come from the Arabic or English fields, chosen by the current language code. The image loads
 * through Glide with a placeholder and automatic disk caching. Taps pass the bound position to a
 * listener kept in the companion object, which every bind refreshes. The context must be an
 * Activity because onCreateViewHolder reads its window manager.
 */
package com.norlafen.appTam_driver.adapters

import android.app.Activity
import android.content.Context
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.models.ServiceData
import com.norlafen.appTam_driver.utils.LocaleHelper

class ServicesAdapter(private val items: List<ServiceData>,
                      private val context: Context,
                      private val btnlistener: ServicesAdapter.servicesAdapterClickListener) : RecyclerView.Adapter<ServicesAdapter.ViewHolder>() {
    companion object {



        /**
         * Shared by every ServicesAdapter instance, so the listener of whichever adapter bound
         * most recently receives taps from all of them.
         */
        var mClickListener: servicesAdapterClickListener? = null

    }

    private val requestOptions: RequestOptions = RequestOptions()
            .placeholder(R.drawable.logo2)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        mClickListener = btnlistener
        val service = items[position]

        val LANGUAGE_CODE = LocaleHelper.getLanguage(context)
        // Any code containing "ar" selects the Arabic fields; every other code selects English,
        // and a null code throws.
        if (LANGUAGE_CODE!!.contains("ar"))
        {
            holder.serviceName.text = service.name_ar
            holder.serviceDesc.text = service.description_ar
        }
        else {
            holder.serviceName.text = service.name_en
            holder.serviceDesc.text = service.description_en
        }
        // Rows with a null or empty image address skip the Glide call entirely.
        if (service.image.isNullOrEmpty()==false)
        Glide.with(holder.itemView.context).setDefaultRequestOptions(requestOptions).load(service.image).into(holder.serviceImg)

        holder.itemView.setOnClickListener(View.OnClickListener {
            // The position is captured when the row is bound and passed as it was then.
            mClickListener?.onBtnClick(position)
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.service_row_item, parent, false)
        val displayMetrics = DisplayMetrics()
        // Throws a ClassCastException if the adapter was built with a non-Activity context.
        val windowManager = (context as Activity).windowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // On a 1080-pixel-wide screen this gives 540, and the card is set to 540 − 48 = 492
        // pixels.
        val width = displayMetrics.widthPixels / 2
        view.layoutParams.width = width - 48
        view.requestLayout()
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }


    class ViewHolder(view: View) : RecyclerView.ViewHolder(view){
        var serviceImg: ImageView = view.findViewById(R.id.serviceImg)
        var serviceName: TextView =view.findViewById(R.id.serviceName)
        var serviceDesc: TextView =view.findViewById(R.id.serviceDesc)
    }

    private fun setAnimation(viewToAnimate: View) {
        if (viewToAnimate.animation == null) {
            viewToAnimate.animation = AnimationUtils.loadAnimation(viewToAnimate.context, R.anim.fade_in)
        }
    }

    /**
     * The callback receives only the adapter position, so the caller maps it back to its own list.
     */
    interface servicesAdapterClickListener {
        fun onBtnClick(position: Int)
    }
}
