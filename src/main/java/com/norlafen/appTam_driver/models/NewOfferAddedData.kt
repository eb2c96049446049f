/*
 * Immutable offer record that ties an order and a provider to a price, distance, rate and status.
 */
package com.norlafen.appTam_driver.models

data class NewOfferAddedData(
    val distance: Double,
    val id: Int,
    val order: Order,
    val price: Double,
    val provider: ProviderX,
    val rate: Double,
    val status: String
)
