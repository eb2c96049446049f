/*
 * Holds a latitude and longitude pair; unlike Southwest, it is not Serializable.
 */
package com.norlafen.appTam_driver.models

data class StartLocation(
    val lat: Double,
    val lng: Double
)
