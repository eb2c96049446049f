/*
 * Serializable branch record like Branche, but is_main is a String and schedule is required.
 */
package com.norlafen.appTam_driver.models

import java.io.Serializable

data class Branches (
    var id: Int,
    var name_ar: String,
    var name_en: String,
    var description_ar: String,
    var description_en: String,
    var lat: String,
    var lng: String,
    var is_main: String,
    var schedule:List<Schedule>
): Serializable
