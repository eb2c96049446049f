/*
 * Holds a provider's Double balance and rate with its id, name, phone and image.
 */
package com.norlafen.appTam_driver.models

import java.io.Serializable

data class Provider(
    val balance: Double,
    val id: Int,
    val image: String,
    val name: String,
    val phone: String,
    val rate: Double
):Serializable
