/*
 * Shop image record with id, name, number, img, timestamps and deleted flag.
 */
package com.norlafen.appTam_driver.models

data class ShopImageData(
    val createdAt: String,
    val deleted: Boolean,
    val id: Int,
    val img: String,
    val name: String,
    val number: String,
    val updatedAt: String
)
