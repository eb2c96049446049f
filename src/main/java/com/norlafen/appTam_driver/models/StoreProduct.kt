/*
 * Holds one store product with its addons and Arabic and English texts; quantity and buy default
 * to 0 and false when not given.
 */
package com.norlafen.appTam_driver.models

import java.io.Serializable

data class StoreProduct(
    var addons:MutableList<Addon>,
    var date:String,
    var description_ar:String,
    var description_en:String,
    var id:Int,
    var image:String,
    var list_id:String,
    var name_ar:String,
    var name_en:String,
    var price:String,
    var store_id:String,
    var tax:String,
    var quantity:Int = 0,
    var buy:Boolean = false
): Serializable
