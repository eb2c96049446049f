/*
 * Holds one time entry: its id, hours, and Arabic and English labels.
 */
package com.norlafen.appTam_driver.models

data class TimeData(
    val hours: String,
    val id: Int,
    val time_ar: String,
    val time_en: String
)
