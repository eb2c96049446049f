/*
 * Holds one offer on an order, with its price, distance, rate, status and provider.
 */
package com.norlafen.appTam_driver.models

data class OrderOffersData(
    val distance: Double,
    val id: Int,
    val order: Order,
    val price: Double,
    val provider: Provider,
    val rate: Double,
    val status: String
)
