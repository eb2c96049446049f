/*
 * Holds one salesman record as read-only values: account flags, money amounts, bank and vehicle
 * details, rating, task count and token list.
 */
package com.norlafen.appTam_driver.models

/**
 * Properties are non-null vals, so changing one needs copy(), which the data class provides.
 */
data class SalesMan__(
    val active: Boolean,
    val addBalance: Double,
    val balance: Double,
    val bank: String,
    val bankNumber: String,
    val birthYear: String,
    val block: Boolean,
    val createdAt: String,
    val debt: Double,
    val deleted: Boolean,
    val email: String,
    val gender: String,
    val hasCoupon: Boolean,
    val id: Int,
    val language: String,
    val manufacturingYear: String,
    val phone: String,
    val rate: Double,
    val ratePercent: Double,
    val tasksCount: Int,
    val token: List<String>,
    val transportImages: String,
    val transportLicense: String,
    val transportType: String,
    val type: String,
    val updatedAt: String,
    val username: String
)
