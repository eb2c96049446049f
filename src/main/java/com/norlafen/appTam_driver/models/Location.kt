/*
 * Serializable latitude and longitude pair, so Geometry instances holding it can serialize.
 */
package com.norlafen.appTam_driver.models

import java.io.Serializable

data class Location(
    val lat: Double,
    val lng: Double
) : Serializable
