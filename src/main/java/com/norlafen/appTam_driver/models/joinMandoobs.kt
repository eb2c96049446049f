package com.norlafen.appTam_driver.models

/**
 * Wraps a single string named data, and equality compares only that string.
 */
data class joinMandoobs (
    val data: String,
)
