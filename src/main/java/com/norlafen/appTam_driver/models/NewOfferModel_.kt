/*
 * Immutable offer record with boolean state flags, a delivery cost, a destination list, string
 * timestamps, and linked order and salesman objects.
 */
package com.norlafen.appTam_driver.models

data class NewOfferModel_(
    val accept: Boolean,
    val createdAt: String,
    val deleted: Boolean,
    val delivered: Boolean,
    val deliveryCost: Double,
    val destination: List<Double>,
    val id: Int,
    val lastOffer: Boolean,
    val order: Order__,
    val rejected: Boolean,
    val salesMan: SalesMan__,
    val updatedAt: String
)
