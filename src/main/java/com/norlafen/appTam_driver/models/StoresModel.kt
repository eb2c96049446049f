/*
 * Describes a store by Arabic and English name and description, its category, and coordinates held
 * as strings.
 */
package com.norlafen.appTam_driver.models

data class StoresModel(
    var name_ar:String,
    var name_en:String,
    var description_ar:String,
    var description_en:String,
    var category_id:String,
    var lat:String,
    var lng:String,
    var google_place_id:String,
)
