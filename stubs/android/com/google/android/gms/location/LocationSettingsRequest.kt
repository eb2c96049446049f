// Stand-in for Play services' LocationSettingsRequest: the location requests whose settings are to be checked.
package com.google.android.gms.location

class LocationSettingsRequest private constructor(val locationRequests: List<LocationRequest>) {

    class Builder {
        private val requests = ArrayList<LocationRequest>()

        fun addLocationRequest(request: LocationRequest): Builder {
            requests.add(request)
            return this
        }

        fun build() = LocationSettingsRequest(ArrayList(requests))
    }
}
