/*
 * Holds app information and settings as plain strings, including price bounds and tax, never as
 * numbers.
 */
package com.norlafen.appTam_driver.models

data class AboutData(
    val about: String,
    val contact: String,
    val google_maps_key: String,
    val max_deliver_price: String,
    val min_deliver_price: String,
    val policy: String,
    val privacy: String,
    val vat_tax: String,
)
