/*
 * Immutable latitude and longitude pair, equal when both coordinates match.
 */
package com.norlafen.appTam_driver.models

data class EndLocationX(
    val lat: Double,
    val lng: Double
)
