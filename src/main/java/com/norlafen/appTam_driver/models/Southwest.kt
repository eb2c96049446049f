/*
 * Holds one latitude and longitude pair as a Serializable value with generated equals and copy.
 */
package com.norlafen.appTam_driver.models

import java.io.Serializable

data class Southwest(
    val lat: Double,
    val lng: Double
) : Serializable
