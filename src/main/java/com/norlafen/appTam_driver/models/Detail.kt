/*
 * Serializable record of an id, a ProductXX and a quantity; nothing here checks the quantity's
 * range.
 */
package com.norlafen.appTam_driver.models

import java.io.Serializable

data class Detail(
    val id: Int,
    val product: ProductXX,
    val quantity: Int
) : Serializable
