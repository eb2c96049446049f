/*
 * One addon option whose price stays a string; buy defaults to false when omitted.
 */
package com.norlafen.appTam_driver.models

import java.io.Serializable

data class AddonDetail(
    var id: Int,
    var price: String,
    var title_ar: String,
    var title_en: String,
    var buy: Boolean = false
):Serializable
