/*
 * Wraps a list of StoreData in a Java-serializable data class.
 */
package com.norlafen.appTam_driver.models

import java.io.Serializable

data class NearestModel(
    val data: List<StoreData>
): Serializable
