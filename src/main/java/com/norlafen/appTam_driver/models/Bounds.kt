/*
 * Pairs a non-null Northeast value with a non-null Southwest value.
 */
package com.norlafen.appTam_driver.models

data class Bounds(
    val northeast: Northeast,
    val southwest: Southwest
)
