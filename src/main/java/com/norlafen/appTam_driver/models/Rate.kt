package com.norlafen.appTam_driver.models

import java.io.Serializable

/**
 * One rating of a store: its stars and comment. Serializable, as rate lists travel in extras.
 */
data class Rate(
    val comment: String?,
    val rate: Double
) : Serializable
