/*
 * Carries a bill's costs, order id and product list.
 */
package com.norlafen.appTam_driver.models

import java.io.Serializable

data class NotificationBill(
    val delivery_cost: Int,
    val discount: Any,
    val grand_total: Int,
    val image: Any,
    val order_id: Int,
    val products: List<Product>,
    val total_order_cost: Int
) : Serializable
