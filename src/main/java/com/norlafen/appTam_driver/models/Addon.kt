/*
 * Holds an id, type, two titles and a mutable AddonDetail list; serializable, like each detail it
 * contains.
 */
package com.norlafen.appTam_driver.models

import java.io.Serializable

data class Addon(
    var details: MutableList<AddonDetail>,
    var id: Int,
    var title_ar: String,
    var title_en: String,
    var type: Int
):Serializable
