/*
 * Handles a successful place-details fetch by storing the place on the StoreActivity and updating
 * that screen to match it. When opening hours exist, it stores them, shows the hours section and
 * fills the hours list with their weekday text through HoursAdapter. When they are absent, it
 * hides that section. When the place has at least one photo, the store header becomes clickable
 * and opens StoreImagesActivity with the place passed under the "storeData" extra.
 */
package com.norlafen.appTam_driver.activites.store

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.libraries.places.api.net.FetchPlaceResponse
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.adapters.HoursAdapter

internal class PlaceDetailsSuccessListener(private val activity: StoreActivity) : OnSuccessListener<FetchPlaceResponse> {
    override fun onSuccess(response: FetchPlaceResponse) {
        val place = response.place
        activity.placeInfo = place

        if (place.openingHours != null) {
            activity.placeOpeningHours = place.openingHours!!

            val timesLayout = activity.findViewById<LinearLayout>(R.id.timesLayout)
            timesLayout.visibility = View.VISIBLE


            // The adapter reads the hours from activity.placeOpeningHours rather than the local
            // place, so that field must be assigned first, as it is just above.
            val adapter = HoursAdapter(activity.placeOpeningHours.weekdayText, activity.applicationContext)
            val hoursRecyclerView = activity.findViewById<RecyclerView>(R.id.hoursRecyclerView)
            hoursRecyclerView.adapter = adapter
        } else {
            val timesLayout = activity.findViewById<LinearLayout>(R.id.timesLayout)
            timesLayout.visibility = View.GONE
        }

        if (place.photoMetadatas != null && place.photoMetadatas!!.size > 0) {

            val storeLinearLayout: LinearLayout = activity.findViewById(R.id.storeLinearLayout)

            storeLinearLayout.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val intent = Intent(activity.applicationContext, StoreImagesActivity::class.java)
                    intent.putExtra("storeData", place)
                    activity.startActivity(intent)
                }
            })
        }

    }
}
