/*
 * Serializable record of hours, an id and two time strings, with equality generated from all four
 * fields.
 */
package com.norlafen.appTam_driver.models

import java.io.Serializable

data class DeliveryTime(
    val hours: String,
    val id: Int,
    val time_ar: String,
    val time_en: String
):Serializable
