/*
 * Holds one coupon; active, balance and expiry_date are kept as plain String values.
 */
package com.norlafen.appTam_driver.models

import java.io.Serializable

data class CouponData(
    val active: String,
    val balance: String,
    val expiry_date: String,
    val id: Int,
    val name_ar: String,
    val name_en: String
): Serializable
