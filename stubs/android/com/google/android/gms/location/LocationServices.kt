// Stand-in for Play services' LocationServices: the entry points of the fused location stand-ins.
package com.google.android.gms.location

import android.content.Context
import com.google.android.gms.common.api.Api

object LocationServices {
    @JvmField
    val API = Api<Nothing>("LocationServices.API")

    @JvmField
    val FusedLocationApi = FusedLocationProviderApi()

    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)

    @JvmStatic
    fun getSettingsClient(context: Context) = SettingsClient()
}
