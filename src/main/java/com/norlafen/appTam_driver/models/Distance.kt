/*
 * Holds a text string and an integer value; nothing here keeps the two consistent.
 */
package com.norlafen.appTam_driver.models

data class Distance(
    val text: String,
    val value: Int
)
