/*
 * Carries the same six fields as User_ but is not Serializable, so Java serialization rejects it.
 */
package com.norlafen.appTam_driver.models

data class User__(
    val balance: Double,
    val id: Int,
    val image: String,
    val name: String,
    val phone: String,
    val rate: Double
)
