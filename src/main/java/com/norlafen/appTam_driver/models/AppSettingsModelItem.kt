/*
 * Immutable settings record; as a data class, equality compares all seven fields.
 */
package com.norlafen.appTam_driver.models

data class AppSettingsModelItem(
    val createdAt: String,
    val deleted: Boolean,
    val enable: Boolean,
    val enableApp: Boolean,
    val id: Int,
    val name: String,
    val updatedAt: String
)
