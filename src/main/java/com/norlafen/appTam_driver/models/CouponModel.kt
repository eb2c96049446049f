/*
 * Pairs one CouponData with a valid Boolean; both are Serializable.
 */
package com.norlafen.appTam_driver.models

import java.io.Serializable

data class CouponModel(
    val data: CouponData,
    val valid: Boolean
): Serializable
