/*
 * Holds one account's profile, tokens, balances, ratings, transport and bank details as a single
 * mutable value object. Implementing java.io.Serializable lets an instance be written and restored
 * through standard Java object serialization.
 */
package com.norlafen.appTam_driver.models

import java.io.Serializable

/**
 * Every property is non-null and has no default, so each constructor call must supply all values.
 * The generated equals, hashCode, toString and copy cover every property, including access_token
 * and api_token.
 */
data class User(
    var access_token: String,
    var active: Boolean,
    var api_token: String,
    var balance: Double,
    var birthday: String,
    var device_os: String,
    var email: String,
    var gender: String,
    var id: Int,
    var image: String,
    var name: String,
    var notifications_status: Int,
    var order_delivering_count: Int,
    var ordersRating: Double,
    var orders_count: Int,
    var phone: String,
    var rate: Double,
    var role: String,
    var driverStatus: Int,
    var serviceRating: Double,
    var social_provider: String,


    var addBalance: Double,
    var bank: String,
    var bankNumber: String,
    var birthYear: String,
    var block: Boolean,
    var coupon: Int,
    var createdAt: String,
    var debt: Double,
    var deleted: Boolean,
    var hasCoupon: Boolean,
    var img: String,
    var manufacturingYear: String,
    var ratePercent: Double,
    var tasksCount: Double,
    var language: String,
    var transportImages: String,
    var transportLicense: String,
    var transportType: String,
    var type: String,
    var updatedAt: String,
    var username: String,

    var notif : Boolean
):Serializable
