package com.norlafen.appTam_driver.models

/**
 * Not Serializable, unlike CouponModel2; Java serialization of it would fail.
 */
data class Cover(
    val id: Int,
    val path: String
)
