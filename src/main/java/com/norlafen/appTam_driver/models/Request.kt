package com.norlafen.appTam_driver.models

import java.io.Serializable

/**
 * The offer a customer accepted for an order: its id and delivery price.
 */
data class Request(
    val id: Int,
    val price: Double
) : Serializable
