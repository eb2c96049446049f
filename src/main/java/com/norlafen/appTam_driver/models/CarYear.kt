/*
 * Car year entry holding a numeric year; timestamps are typed Any.
 */
package com.norlafen.appTam_driver.models

data class CarYear(
    val car_year: Int,
    val created_at: Any,
    val id: Int,
    val updated_at: Any
)
