/*
 * Wraps orders in a mutable list, so holders can add or remove entries.
 */
package com.norlafen.appTam_driver.models

data class OrdersModel(
    val data: MutableList<OrderData>
)
