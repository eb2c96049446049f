/*
 * Holds a store's rate, its rate count and the list of Rate entries.
 */
package com.norlafen.appTam_driver.models

import java.io.Serializable

data class StoreRatesModel(
    var rate:Double,
    var rateCount:Int,
    var rates:List<Rate>
): Serializable
