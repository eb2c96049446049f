/*
 * Pairs an offer's price, distance, rate and status with its Provider and OrderData; every field
 * is mutable.
 */
package com.norlafen.appTam_driver.models

data class AcceptOrderOfferModel(
    var id: Int,
    var price: Double,
    var distance: Double,
    var rate: Double,
    var status: String,
    var provider: Provider,
    var order: OrderData
)
