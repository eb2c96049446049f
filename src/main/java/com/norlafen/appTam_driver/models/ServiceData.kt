/*
 * Read-only service fields; unlike Service, stores is an untyped List<Any>.
 */
package com.norlafen.appTam_driver.models

data class ServiceData(
    val description_ar: String,
    val description_en: String,
    val id: Int,
    val image: String,
    val name_ar: String,
    val name_en: String,
    val stores: List<Any>
    )
