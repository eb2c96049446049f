/*
 * Has the same two coordinates as StartLocation but is a separate type, the one Step uses.
 */
package com.norlafen.appTam_driver.models

data class StartLocationX(
    val lat: Double,
    val lng: Double
)
