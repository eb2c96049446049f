/*
 * Wraps a mutable list of notifications, itself not Serializable.
 */
package com.norlafen.appTam_driver.models

data class NotificationsModel(
    val data: MutableList<NotificationData>
)
