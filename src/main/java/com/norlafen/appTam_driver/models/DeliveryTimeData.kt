/*
 * Has the same fields as DeliveryTime but is a distinct type, so values of one cannot be used as
 * the other.
 */
package com.norlafen.appTam_driver.models

import java.io.Serializable

data class DeliveryTimeData(
    val hours: String,
    val id: Int,
    val time_ar: String,
    val time_en: String
):Serializable
