/*
 * Binds AddonDetail items into rows that show a localized title, a price with currency text, and a
 * checkbox set from item.buy. Row taps go through a listener kept in the companion object, so
 * every instance of this adapter shares it, and each bind replaces it with the listener of the
 * adapter that bound the row.
 */
package com.norlafen.appTam_driver.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.models.AddonDetail
import com.norlafen.appTam_driver.utils.LocaleHelper

class AddonDetailAdapter(
    private val items: List<AddonDetail>,
    private val context: Context,
    private val btnlistener: AddonDetailAdapterClickListener
) : RecyclerView.Adapter<AddonDetailAdapter.ViewHolder>() {
    private val requestOptions: RequestOptions = RequestOptions().placeholder(R.drawable.logo2)
        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var addonName: TextView = view.findViewById(R.id.addonName)
        var addonPrice: TextView = view.findViewById(R.id.addonPrice)
        var checkBox: CheckBox = view.findViewById(R.id.checkBox)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        mClickListener = btnlistener


        val item = items[position]

        // Any language string containing "ar", such as "ar" or "ar-SA", picks title_ar; a null
        // language throws at the !!.
        if (LocaleHelper.getLanguage(context)!!.contains("ar")) {
            holder.addonName.text = item.title_ar
        } else {
            holder.addonName.text = item.title_en
        }

        // The checkbox is set from item.buy on each bind, so a recycled row shows the current
        // item's state.
        holder.checkBox.isChecked = item.buy


        // A price of 15 shows as "15 " followed by the R.string.sar text.
        holder.addonPrice.text = "${item.price} ${context.getString(R.string.sar)}"


        holder.itemView.setOnClickListener {
            // The position and item are captured at bind time and passed unchanged to onBtnClick.
            if (mClickListener != null) mClickListener?.onBtnClick(position, item)
        }


        setAnimation(holder.itemView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.product_addon_row_item, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    private fun setAnimation(viewToAnimate: View) {
        // Only a view with no animation yet gets the fade-in, so a recycled row that kept its
        // animation is not given a new one.
        if (viewToAnimate.animation == null) {
            val animation = AnimationUtils.loadAnimation(viewToAnimate.context, android.R.anim.fade_in)
            viewToAnimate.animation = animation
        }
    }


    interface AddonDetailAdapterClickListener {
        fun onBtnClick(childPosition: Int, item: AddonDetail)
    }

    companion object {
        var mClickListener: AddonDetailAdapterClickListener? = null
    }
}
