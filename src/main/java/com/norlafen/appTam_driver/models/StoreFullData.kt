/*
 * Holds one store's full record as a mutable, Java-serializable data class: branches, cover,
 * bilingual names and descriptions, discount figures, coordinates and grouped product lists.
 */
package com.norlafen.appTam_driver.models

import java.io.Serializable

/**
 * Serializing an instance also writes its nested branches, cover and lists, so those types must be
 * serializable too.
 */
data class StoreFullData(
    var branches: MutableList<Branche>,
        var category_id: String,
    var cover: Cover,
    var date: String,
    var description_ar: String,
    var description_en: String,
    var discount_limit: Int,
    var discount_percent: Int,
    var has_delivery: Int,
    var has_discount: Int,
    var id: Int,
    var image: String,
    var lat: String,
    var list: MutableList<StoreList>,
    var lng: String,
    var name_ar: String,
    var name_en: String,
    var rate: Int,
    var rate_count: Int
) : Serializable{
}
