/*
 * Pairs a list of coordinates with an Offer__ value, without checking either.
 */
package com.norlafen.appTam_driver.models

data class CurrentLocationModel(
    val location: List<Double>,
    val offer: Offer__
)
