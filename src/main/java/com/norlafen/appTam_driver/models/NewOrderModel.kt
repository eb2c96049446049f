/*
 * Pairs a message string with OrderData, and unlike the other models here both fields are mutable
 * var properties.
 */
package com.norlafen.appTam_driver.models

data class NewOrderModel(
    var message: String,
    var order: OrderData
)
