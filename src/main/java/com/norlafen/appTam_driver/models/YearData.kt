/*
 * Holds one year record; arabicYear is typed Any, so it accepts any value.
 */
package com.norlafen.appTam_driver.models

data class YearData(
	val Year: String,
	val arabicYear: Any,
	val deleted: Boolean,
	val id: Int
)
