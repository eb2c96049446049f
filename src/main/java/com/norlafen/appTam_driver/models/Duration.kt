/*
 * Immutable pair of a duration's text form and its integer value.
 */
package com.norlafen.appTam_driver.models

data class Duration(
    val text: String,
    val value: Int
)
