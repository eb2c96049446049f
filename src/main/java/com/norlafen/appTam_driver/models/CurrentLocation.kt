/*
 * Holds a list of coordinates; nothing here fixes the list's length or order.
 */
package com.norlafen.appTam_driver.models

data class CurrentLocation(
    val coordinates: List<Double>
)
