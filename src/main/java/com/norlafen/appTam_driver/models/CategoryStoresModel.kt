/*
 * Holds one store record with its category, branches, lat and lng strings and paired _ar/_en
 * texts.
 */
package com.norlafen.appTam_driver.models

import java.io.Serializable

/**
 * Serializable so it can be passed whole; distance falls back to 0.0 when omitted.
 */
data class CategoryStoresModel(
    var id: Int,
    var name_ar: String,
    var name_en: String,
    var description_ar: String,
    var description_en: String,
    var category: Categoris_Info,
    var lat: String,
    var lng: String,
    var image: String,
    var date: String,
    var place_id: String,
    var branches: List<Branches>,
    var distance: Double = 0.0
):Serializable
