/*
 * Holds one place record with its location, photos, opening hours, branches and category, and
 * implements Serializable so it can be passed whole.
 */
package com.norlafen.appTam_driver.models

import java.io.Serializable

/**
 * The fields types, vicinity, distance, store_id, branches and priority are var and can change
 * after construction.
 */
data class PlaceResult(
    val geometry: Geometry,
    val photo: String,
    val id: String,
    val name: String,
    val opening_hours: OpeningHours?,
    val photos: List<Photo>?,
    val place_id: String,
    val reference: String,
    val scope: String,
    var types: MutableList<String>,
    var vicinity: String,
    var distance: Double,
    var store_id: Int?,
    var branches: List<Branches>,
    var priority: Int,
    val cover: String,
    val category: Category?
):Serializable
