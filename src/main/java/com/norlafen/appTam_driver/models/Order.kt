/*
 * Holds one order's data as immutable properties, with client and delivery coordinates, pricing,
 * store, provider and user, and implements java.io.Serializable so an order can go through Java
 * serialization.
 */
package com.norlafen.appTam_driver.models

import java.io.Serializable

/**
 * Serialization succeeds only if every property value is itself serializable at runtime, including
 * whatever objects are stored in request and service, which are typed Any.
 */
data class Order(
    val bill: NotificationBill,
    val client_lat: Double,
    val client_lng: Double,
    val coupon_code: String,
    val coupon_id: String,
    val created_at: String,
    val delivering_lat: Double,
    val delivering_lng: Double,
    val delivery_time: DeliveryTime,
    val details: List<Detail>,
    val id: Int,
    val image: String,
    val order_note: String,
    val paid: Boolean,
    val payment_type: String,
    val price: Int,
    val provider: Provider,
    val request: Any,
    val service: Any,
    val status: String,
    val status_slug: String,
    val store_id: Int,
    val store_name: String,
    val sub_total: Int,
    val tax: Int,
    val type: String,
    val updated_at: String,
    val user: User_
):Serializable
