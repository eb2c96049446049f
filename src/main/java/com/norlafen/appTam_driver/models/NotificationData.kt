/*
 * Describes one notification with Arabic and English titles and descriptions, links and string
 * timestamps.
 */
package com.norlafen.appTam_driver.models

import java.io.Serializable

data class NotificationData(
    val id: Int,
    val message: String,
    val order: OrderData,
    val created_at: String,
    val updated_at: String,
    val title_ar: String,
    val title_en: String,
    val description_ar: String,
    val description_en: String,
    val link: String,
    val image: String
) : Serializable
