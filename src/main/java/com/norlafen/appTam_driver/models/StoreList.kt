/*
 * Describes one named product group of a store, with bilingual text, an image, its products and a
 * selection flag.
 */
package com.norlafen.appTam_driver.models

import java.io.Serializable

/**
 * selected defaults to false and, being a constructor property, takes part in equals and hashCode.
 */
data class StoreList(
    var date: String,
        var description_ar: String,
    var description_en: String,
    var id: Int,
    var image: String,
    var name_ar: String,
    var name_en: String,
    var products: List<StoreProduct>,
    var selected: Boolean = false
) : Serializable{
}
