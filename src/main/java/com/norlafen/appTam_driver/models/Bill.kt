/*
 * Mutable order bill; as java.io.Serializable, writing it also needs every Product to be
 * serializable.
 */
package com.norlafen.appTam_driver.models

import java.io.Serializable

data class Bill(
    var delivery_cost: Double,
    var discount: Double,
    var grand_total: Double,
    var image: String,
    var order_id: Int,
    var products: List<Product>,
    var total_order_cost: Double
): Serializable
