/*
 * Describes a photo by size, attributions and a reference, and is Serializable for Java
 * serialization.
 */
package com.norlafen.appTam_driver.models

import java.io.Serializable

data class Photo(
    val height: Int,
    val html_attributions: List<String>,
    val photo_reference: String,
    val width: Int
) : Serializable
