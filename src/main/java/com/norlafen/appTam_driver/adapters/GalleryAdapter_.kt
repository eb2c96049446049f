package com.norlafen.appTam_driver.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.models.StorePhoto
import java.util.ArrayList

/**
 * The full-width photo slider of the store images screen, one photo per page.
 */
class GalleryAdapter_ : RecyclerView.Adapter<GalleryAdapter_.ViewHolder>() {

    private var items: List<StorePhoto> = ArrayList()

    /**
     * The caller hands the same list again after adding to it, so every call refreshes the rows.
     */
    fun setItems(items: List<StorePhoto>) {
        this.items = items
        notifyDataSetChanged()
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var galleryImg: ImageView = view.findViewById(R.id.galleryImg)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.galleryImg.setImageBitmap(items[position].image)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.gallery_row_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
