/*
 * Immutable pair of a text form and an integer value, compared by value.
 */
package com.norlafen.appTam_driver.models

data class DistanceX(
    val text: String,
    val value: Int
)
