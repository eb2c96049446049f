/*
 * Has the same fields as Detail but is a distinct type, so the two are not interchangeable.
 */
package com.norlafen.appTam_driver.models

import java.io.Serializable

data class DetailData(
    val id: Int,
    val product: ProductXX,
    val quantity: Int
) : Serializable
