/*
 * Shows each StoreList as a category chip: the label follows the app language and the background
 * follows the selected flag. Taps are reported through a listener. onCreateViewHolder inflates the
 * row and looks up its views once, and onBindViewHolder then fills them for each position. Every
 * bind first copies btnlistener into a companion field shared by all instances, and the row's
 * click handler reads that field.
 */
package com.norlafen.appTam_driver.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.models.StoreList
import com.norlafen.appTam_driver.utils.LocaleHelper

/**
 * Binds StoreList rows by index, so rows must not be removed from items without a matching
 * notify call.
 */
class StoreCategoriesAdapter(
    private val items: List<StoreList>,
    private val context: Context,
    private val btnlistener: StoreCategoriesAdapterClickListener
) : RecyclerView.Adapter<StoreCategoriesAdapter.ViewHolder>() {

    /**
     * The view argument is the row's progressLayout, not the itemView that was tapped.
     */
    interface StoreCategoriesAdapterClickListener {
        fun onBtnClick(position: Int, view: View)
    }

    private var requestOptions = RequestOptions()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var parentLayout: ConstraintLayout = view.findViewById(R.id.parentLayout_)
        var catImg: ImageView = view.findViewById(R.id.catImg_)
        var catName: TextView = view.findViewById(R.id.catName_)
        var progressLayout: RelativeLayout = view.findViewById(R.id.progressLayout_)
        var mProgressBar: ProgressBar = view.findViewById(R.id.mProgressBar_)

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Every bind overwrites the shared field, so when several adapters exist, taps reach the
        // listener of whichever adapter bound a row last.
        StoreCategoriesAdapter.mClickListener = btnlistener

        val list = items[position]

        // The !! throws if LocaleHelper returns null. contains is a substring test, so "ar"
        // selects name_ar and "en" falls through to name_en.
        val languageToLoad  = LocaleHelper.getLanguage(context)!!
        if(languageToLoad.contains("ar"))
        {
            holder.catName.text = list.name_ar
        }
        else{
            holder.catName.text = list.name_en
        }

        // The image is hidden in both cases. Only the non-selected branch hides progressLayout, so
        // a selected row keeps whatever visibility its recycled view had.
        holder.catImg.visibility = View.GONE
        if(list.selected){
            holder.parentLayout.background = ContextCompat.getDrawable(context, R.drawable.ic_category_selected_bg)
            holder.catName.setTextColor(ContextCompat.getColor(context, R.color.whiteColor))
        }else{
            holder.parentLayout.background = ContextCompat.getDrawable(context, R.drawable.ic_category_non_selected_bg)
            holder.progressLayout.visibility = View.GONE
            holder.catName.setTextColor(ContextCompat.getColor(context, R.color.whiteColor))
        }


        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (mClickListener != null) {
                    // This passes the position captured when the row was bound, and it reads the
                    // shared companion field at tap time instead of btnlistener.
                    mClickListener?.onBtnClick(position, holder.progressLayout)
                }
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.category_row_item_, parent, false)

        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    private fun setAnimation(viewToAnimate: View) {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (viewToAnimate.animation == null) {
            val animation =
                AnimationUtils.loadAnimation(viewToAnimate.context, android.R.anim.fade_in)
            viewToAnimate.animation = animation
        }
    }

    companion object {
        /**
         * One slot serves every instance. It is null until the first bind, and while it is null
         * taps do nothing.
         */
        var mClickListener: StoreCategoriesAdapterClickListener? = null
    }

    /**
     * Kotlin runs this after the requestOptions initializer above, because it comes later in
     * declaration order.
     */
    init {
        requestOptions = requestOptions.placeholder(R.drawable.logo2)
        requestOptions = requestOptions.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
    }
}
