/*
 * Immutable message record holding an optional image and text, a latitude/longitude point and a
 * sender.
 */
package com.norlafen.appTam_driver.models

data class Message(
    val id: Int,
    val date: String,
    val image: String?,
    val latitude: Double,
    val longitude: Double,
    val message: String?,
    val user: User__,
    val purchases: Double? = null,
    val tax: Double? = null,
    val deliveryFees: Double? = null,
    val total: Double? = null
)
