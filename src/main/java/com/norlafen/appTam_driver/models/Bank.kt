/*
 * Bank record pairing Arabic and English names with timestamp strings.
 */
package com.norlafen.appTam_driver.models

data class Bank(
    val bank_name_ar: String,
    val bank_name_en: String,
    val created_at: String,
    val id: Int,
    val updated_at: String
)
