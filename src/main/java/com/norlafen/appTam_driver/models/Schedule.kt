/*
 * Mutable opening and closing times for one day, Serializable for Java object serialization.
 */
package com.norlafen.appTam_driver.models

import java.io.Serializable

data class Schedule(
    var id: Int,
    var day: String,
    var day_name_ar: String,
    var day_name_en: String,
    var open_time: String,
    var close_time: String
    ) : Serializable
