/*
 * Holds one full user record: two token strings, an active flag, counts, balance and income as
 * doubles, and profile fields.
 */
package com.norlafen.appTam_driver.models

/**
 * Every property is a non-nullable val, so an instance never holds null, and changed values need
 * copy().
 */
data class UserData(
    val access_token: String,
    val active: Boolean,
    val api_token: String,
    val income: Double,
    val balance: Double,
    val birthday: String,
    val device_os: String,
    val email: String,
    val gender: String,
    val id: Int,
    val image: String,
    val name: String,
    val notifications_status: Int,
    val order_delivering_count: Int,
    val orders_count: Int,
    val phone: String,
    val rate: Int,
    val role: String,
    val social_provider: String
)
