/*
 * Immutable latitude and longitude pair stored as Double values.
 */
package com.norlafen.appTam_driver.models

data class EndLocation(
    val lat: Double,
    val lng: Double
)
