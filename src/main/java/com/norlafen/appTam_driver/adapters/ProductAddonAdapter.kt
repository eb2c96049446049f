/*
 * Shows addon groups as rows, each with a title in Arabic or English and, when the group has
 * details, a nested vertical list driven by AddonDetailAdapter. A tap inside the nested list is
 * passed on as (group row position, detail position, AddonDetail) to the listener held in the
 * companion object. Each bind stores this adapter's btnlistener there.
 */
package com.norlafen.appTam_driver.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.models.Addon
import com.norlafen.appTam_driver.models.AddonDetail
import com.norlafen.appTam_driver.utils.LocaleHelper

class ProductAddonAdapter(
    private val items: List<Addon>,
    private val context: Context,
    private val btnlistener: ProductAddonAdapterClickListener
) :
    RecyclerView.Adapter<ProductAddonAdapter.ViewHolder>() {
    /**
     * This is one slot shared by every instance of the class. Each bind overwrites it, so clicks
     * go to the listener of the adapter that bound most recently.
     */
    companion object {
        var mClickListener: ProductAddonAdapter.ProductAddonAdapterClickListener? = null
    }

    /**
     * position is the group row; childPosition is the row inside that group's nested list.
     */
    interface ProductAddonAdapterClickListener {
        fun onBtnClick(position: Int, childPosition: Int, item: AddonDetail)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var storeListLbl: TextView
        var addonsRecyclerView: RecyclerView

        init {
            storeListLbl = view.findViewById(R.id.storeListLbl)
            addonsRecyclerView = view.findViewById(R.id.productsRecyclerView)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.store_list_row_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        mClickListener = btnlistener
        // Get element from your dataset at this position and replace the
        // contents of the view with that element
        val data = items[position]
        val language = LocaleHelper.getLanguage(context)
        // Any language containing "ar" picks title_ar. The !! throws if getLanguage returns null.
        if (language!!.contains("ar")) {
            holder.storeListLbl.text = data.title_ar
        } else {
            holder.storeListLbl.text = data.title_en
        }

        // set data on addons recycler view
        if (data.details.size > 0) {
            // A new layout manager and nested adapter are created on every bind, so a recycled
            // holder always shows the current group's details.
            holder.addonsRecyclerView.layoutManager =
                LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            val addonDetailAdapter = AddonDetailAdapter(
                data.details,
                context, object : AddonDetailAdapter.AddonDetailAdapterClickListener {
                    override fun onBtnClick(childPosition: Int, item: AddonDetail) {
                        // adapterPosition is read when the tap happens, not when the row was
                        // bound. It is -1 (NO_POSITION) if the row is no longer in the adapter.
                        mClickListener?.onBtnClick(holder.adapterPosition, childPosition, item)
                    }
                })
            holder.addonsRecyclerView.adapter = addonDetailAdapter
            holder.addonsRecyclerView.visibility = View.VISIBLE
        } else {
            // A group with no details hides the nested list. The other branch sets VISIBLE again
            // for recycled holders.
            holder.addonsRecyclerView.visibility = View.GONE
        }


        setAnimation(holder.itemView)
    }


    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Assigns fade_in only when the view has no animation, so a reused row keeps the first one.
     */
    private fun setAnimation(viewToAnimate: View) {
        if (viewToAnimate.animation == null) {
            val animation = AnimationUtils.loadAnimation(viewToAnimate.context, android.R.anim.fade_in)
            viewToAnimate.animation = animation
        }

    }
}
