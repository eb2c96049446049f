/*
 * Immutable id and path pair that can be written with Java serialization.
 */
package com.norlafen.appTam_driver.models

import java.io.Serializable

data class Cover(
    val id: Int,
    val path: String
) : Serializable
