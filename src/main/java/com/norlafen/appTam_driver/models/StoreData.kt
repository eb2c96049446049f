/*
 * Carries a store's listing fields, including its branches, category, cover, names and
 * descriptions in two languages, and discount values, as one Serializable value.
 */
package com.norlafen.appTam_driver.models

import java.io.Serializable

/**
 * The lat and lng fields are Strings, unlike the Double coordinates elsewhere, and has_discount is
 * an Int.
 */
data class StoreData(
    val branches: List<Branches>,
    val category: Category,
    val date: String,
    val description_ar: String,
    val description_en: String,
    val discount_limit: Double,
    val discount_percent: Double,
    val google_place_id: String,
    val has_discount: Int,
    val id: Int,
    val image: String,
    val lat: String,
    val lng: String,
    val name_ar: String,
    val name_en: String,
    val priority: Int,
    val cover: Cover
): Serializable
