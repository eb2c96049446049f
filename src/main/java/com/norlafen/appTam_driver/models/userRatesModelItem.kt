package com.norlafen.appTam_driver.models

/**
 * Holds one rating entry: a comment, an integer order_id and a Double rate.
 */
data class userRatesModelItem(
    val comment: String,
    val order_id: Int,
    val rate: Double
)
