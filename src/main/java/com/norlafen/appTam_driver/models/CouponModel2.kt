/*
 * Immutable pair of a string and a validity flag that can be written with Java serialization.
 */
package com.norlafen.appTam_driver.models

import java.io.Serializable

data class CouponModel2 (
    val data : String,
    val valid : Boolean
) : Serializable
