/*
 * Wraps a single points string and, unlike the other models here, does not implement Serializable.
 */
package com.norlafen.appTam_driver.models

data class Polyline(
    val points: String
)
