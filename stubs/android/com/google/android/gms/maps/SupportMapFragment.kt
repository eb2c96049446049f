// Stand-in for the Maps SDK's SupportMapFragment: a plain view in place of the rendered map; getMapAsync hands its GoogleMap.
package com.google.android.gms.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

open class SupportMapFragment : Fragment() {
    private var map: GoogleMap? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        View(inflater.context).apply { setBackgroundColor(0xffe8e4da.toInt()) }

    /** Calls back on the main looper with this fragment's map (always the same one). */
    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post {
            val context = context ?: return@post
            val ready = map ?: GoogleMap(context.applicationContext).also { map = it }
            callback.onMapReady(ready)
        }
    }
}
