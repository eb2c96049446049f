/*
 * Pairs a ProductX with an integer id and quantity in one Serializable value.
 */
package com.norlafen.appTam_driver.models

import java.io.Serializable

data class Product(
    val id: Int,
    val product: ProductX,
    val quantity: Int
): Serializable
