package com.norlafen.appTam_driver.adapters

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.models.StorePhoto
import java.util.ArrayList
import java.util.Locale

/**
 * Shows store photos, each kept at its own width to height ratio.
 */
class PinterestAdapter(private val btnlistener: pinterestClickListener) :
    RecyclerView.Adapter<PinterestAdapter.ViewHolder>() {
    var items: List<StorePhoto> = ArrayList()
        set(items) {
            field = items
            notifyDataSetChanged()
        }
    /**
     * One ConstraintSet is reused for all rows. The clone below resets it from the row's layout
     * before each use.
     */
    private val set = ConstraintSet()

    interface pinterestClickListener {
        fun onBtnClick(position: Int)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var img: ImageView
        val mConstraintLayout: ConstraintLayout


        init {
            img = view.findViewById(R.id.img)
            mConstraintLayout = view.findViewById(R.id.parentContsraint)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.pinterest_item_row, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The listener is kept in the companion object, so it is shared by all instances. The
        // adapter bound most recently wins.
        mClickListener = btnlistener
        // Get element from your dataset at this position and replace the
        // contents of the view with that element
        val data = items[position]
        // clipToOutline is only available from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            holder.img.clipToOutline = true
        }
        holder.img.setImageBitmap(data.image)

        // The click reports the position captured at bind time.
        holder.itemView.setOnClickListener { mClickListener?.onBtnClick(position) }
        // keep the image at the photo's aspect ratio
        // The %f format requires width and height to be floating-point values. For example, 300
        // and 400 give "300.000000:400.000000"; Locale.US keeps the Latin digits and the dot the
        // ratio parser reads, whatever the device's locale.
        val ratio = String.format(
            Locale.US, "%f:%f", items[position].width, items[position].height
        )
        set.clone(holder.mConstraintLayout)
        set.setDimensionRatio(holder.img.id, ratio)
        set.applyTo(holder.mConstraintLayout)

    }

    override fun getItemCount(): Int {
        return items.size
    }

    private fun setAnimation(viewToAnimate: View) {
        if (viewToAnimate.animation == null) {
            val animation = AnimationUtils.loadAnimation(viewToAnimate.context, android.R.anim.fade_in)
            viewToAnimate.animation = animation
        }
    }

    companion object {
        var mClickListener: pinterestClickListener? = null
    }
}
