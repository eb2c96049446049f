/*
 * Holds one entry of CategoriesModel's list; only selected can be reassigned, and callers must
 * always supply it.
 */
package com.norlafen.appTam_driver.models

import java.io.Serializable

data class CategoryData(
    val date: String,
    val description_ar: String,
    val description_en: String,
    val id: Int,
    val image: String,
    val name_ar: String,
    val name_en: String,
    val type: String,
    var selected: Boolean
):Serializable
