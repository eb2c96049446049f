/*
 * Holds one category's fields read-only, as in Categoris_Info but without selected, and implements
 * Serializable.
 */
package com.norlafen.appTam_driver.models

import java.io.Serializable

data class Category(
    val date: String,
    val description_ar: String,
    val description_en: String,
    val id: Int,
    val image: String,
    val name_ar: String,
    val name_en: String,
    val type: String
):Serializable
