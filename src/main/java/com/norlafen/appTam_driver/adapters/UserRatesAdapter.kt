package com.norlafen.appTam_driver.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.models.userRatesModelItem

/**
 * Each row shows one user's comment and star rating from the given list, in list order.
 */
class UserRatesAdapter(private val items: List<userRatesModelItem>, private val context: Context) :

    RecyclerView.Adapter<UserRatesAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val rateData = items[position]
        //we are binding the data from the rate data list to the corresponding views
        holder.rateComment.text = rateData.comment
        // RatingBar takes a Float, so the rate is converted before it is shown.
        holder.ratingBar.rating=rateData.rate.toFloat()



    }

    //Inflate the row item layout and pass it the view holder which we are going to create next
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Passing parent with false gives the row correct layout params while leaving attachment
        // to RecyclerView.
        return  ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.rates_row_item, parent, false))

    }

    //We need to tell this adapter how many items to be in the list, so
    //we are passing the size of the list
    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * A fade-in is attached only when the view has no animation yet.
     */
    private fun setAnimation(viewToAnimate: View) {
        if (viewToAnimate.animation == null) {
            val animation = AnimationUtils.loadAnimation(viewToAnimate.context, android.R.anim.fade_in)
            viewToAnimate.animation = animation
        }
    }

    //We can access the views of the items in this row item in this Viewholder class
    class ViewHolder( view: View) : RecyclerView.ViewHolder(view) {

        var ratingBar: RatingBar = view.findViewById(R.id.ratingBar)
        var rateComment: TextView = view.findViewById(R.id.rateComment)

    }

    /**
     * Click callback receives the row position and the view that was clicked.
     */
    interface categoriesAdapterClickListener {
        fun onBtnClick(position: Int,view: View)
    }


}
