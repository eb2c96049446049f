/*
 * Car model entry with Arabic and English names; timestamps are typed Any.
 */
package com.norlafen.appTam_driver.models

data class Car(
    val car_model_ar: String,
    val car_model_en: String,
    val created_at: Any,
    val id: Int,
    val updated_at: Any
)
