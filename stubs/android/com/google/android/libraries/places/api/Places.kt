// Stand-in for the Places SDK's Places: its clients ask the replacement server (Constants.SERVER_URL) instead of Google.
package com.google.android.libraries.places.api

import android.content.Context
import com.google.android.libraries.places.api.net.PlacesClient

object Places {
    /** The replacement server needs no API key, so there is nothing to set up. */
    @JvmStatic
    fun initialize(context: Context, apiKey: String) {
    }

    @JvmStatic
    fun createClient(context: Context) = PlacesClient()
}
