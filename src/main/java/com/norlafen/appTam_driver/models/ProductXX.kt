/*
 * Carries exactly the same fields as ProductX, including Arabic and English text and string-typed
 * price and tax.
 */
package com.norlafen.appTam_driver.models

import java.io.Serializable

/**
 * Serializable, so an instance can be written to an object stream.
 */
data class ProductXX(
    val date: String,
    val description_ar: String,
    val description_en: String,
    val id: Int,
    val image: String,
    val list_id: String,
    val name_ar: String,
    val name_en: String,
    val price: String,
    val store_id: String,
    val tax: String
):Serializable
