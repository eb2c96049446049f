/*
 * Holds a user's balance, id, image, name, phone and rate, and is Serializable so Java
 * serialization can write it whole.
 */
package com.norlafen.appTam_driver.models

import java.io.Serializable

data class User_(
    val balance: Double,
    val id: Int,
    val image: String,
    val name: String,
    val phone: String,
    val rate: Double
): Serializable
