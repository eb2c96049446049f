/*
 * Bank entry pairing Bank with arabicBank, plus a deleted flag.
 */
package com.norlafen.appTam_driver.models

data class BankData(
    val Bank: String,
    val arabicBank: String,
    val deleted: Boolean,
    val id: Int
)
