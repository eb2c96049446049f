/*
 * Holds one product record with Arabic and English names and descriptions, keeping price and tax
 * as strings.
 */
package com.norlafen.appTam_driver.models

import java.io.Serializable

/**
 * Implements java.io.Serializable, so a whole instance can be written to an object stream.
 */
data class ProductX(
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
