package com.norlafen.appTam_driver.models

/**
 * Declares two constants, String and CouponData, with ordinals 0 and 1 in that order.
 */
enum class dataCoupon {
    String,
    CouponData
}
