/*
 * Holds a user's balance, id, image, name, phone and integer rate, a smaller set of fields than
 * UserData.
 */
package com.norlafen.appTam_driver.models

data class User0(
    val balance: Double,
    val id: Int,
    val image: String,
    val name: String,
    val phone: String,
    val rate: Int
)
