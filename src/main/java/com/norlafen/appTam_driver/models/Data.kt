/*
 * Flat record holding a date, id, image, message, latitude and longitude, and a User0 value.
 */
package com.norlafen.appTam_driver.models

data class Data(
    val date: String,
    val id: Int,
    val image: String,
    val latitude: Double,
    val longitude: Double,
    val message: String,
    val user: User0
)
