/*
 * Inflates one intro_row_item per IntroModel and fills its image, title and description by
 * position. The item count is the list size, so the number of onboarding pages is fixed by the
 * list passed to the constructor.
 */
package com.norlafen.appTam_driver.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.models.IntroModel

/**
 * One full-size onboarding page per item: image, title and description. Pages have no clicks;
 * the buttons live in IntroActivity.
 */
class IntroAdapter(private val items: List<IntroModel>) :
    RecyclerView.Adapter<IntroAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var introImg: ImageView = view.findViewById(R.id.introImg)
        var introTitle: TextView = view.findViewById(R.id.introTitle)
        var introDescription: TextView = view.findViewById(R.id.introDescription)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val page = items[position]
        // image_resource is passed as a resource id, not as a bitmap or URL.
        holder.introImg.setImageResource(page.image_resource)
        holder.introTitle.text = page.title
        // Title and description are set as plain text, with no formatting applied here.
        holder.introDescription.text = page.description
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.intro_row_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
