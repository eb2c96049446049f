/*
 * Carries a single string under data; data-class equality compares only that string.
 */
package com.norlafen.appTam_driver.models

data class AddBalanceModel(
    val data: String,
)
