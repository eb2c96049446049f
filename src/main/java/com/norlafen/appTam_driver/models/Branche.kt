/*
 * Serializable branch record with Arabic and English text and string coordinates.
 */
package com.norlafen.appTam_driver.models

import java.io.Serializable

data class Branche (
    var description_ar: String,
    var description_en: String,
    var id: Int,
    var is_main: Int,
    var lat: String,
    var lng: String,
    var name_ar: String,
    var name_en: String,
    var schedule:List<Schedule>? =null
): Serializable
