/*
 * Wraps a list of TimeData records under a single data field.
 */
package com.norlafen.appTam_driver.models

data class TimesModel(
    val data: List<TimeData>
)
