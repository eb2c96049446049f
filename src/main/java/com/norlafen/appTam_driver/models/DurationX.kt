/*
 * Holds a text string and an Int value, with data-class equality.
 */
package com.norlafen.appTam_driver.models

data class DurationX(
    val text: String,
    val value: Int
)
