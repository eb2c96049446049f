/*
 * Holds a status string, a place id and a list of type strings.
 */
package com.norlafen.appTam_driver.models

data class GeocodedWaypoint(
    val geocoder_status: String,
    val place_id: String,
    val types: List<String>
)
