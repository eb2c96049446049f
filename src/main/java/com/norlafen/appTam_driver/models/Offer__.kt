/*
 * Holds three Int values and, unlike most models here, is not Serializable.
 */
package com.norlafen.appTam_driver.models

data class Offer__(
    val n: Int,
    val nModified: Int,
    val ok: Int
)
