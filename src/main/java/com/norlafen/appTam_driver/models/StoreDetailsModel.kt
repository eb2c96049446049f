/*
 * Wraps one StoreFullData in a reassignable field; serialization works only if StoreFullData is
 * Serializable.
 */
package com.norlafen.appTam_driver.models

import java.io.Serializable

data class StoreDetailsModel(
    var data: StoreFullData
) : Serializable
