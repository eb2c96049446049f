/*
 * Holds a type record: Type and arabicType strings, a deleted flag and an integer id.
 */
package com.norlafen.appTam_driver.models

data class TypeData(
    val Type: String,
    val arabicType: String,
    val deleted: Boolean,
    val id: Int
)
