/*
 * Holds one order's full record: bill, client and delivery coordinates, line items, payment,
 * provider, store, user and status; being Serializable, it can be passed whole between components.
 */
package com.norlafen.appTam_driver.models

import java.io.Serializable

/**
 * store_id is the only nullable property, so an order may arrive without a store id.
 */
data class OrderData(var bill: Bill, var client_lat: Double, var client_lng: Double, var coupon_code: String, var coupon_id: String, var created_at: String, var delivering_lat: Double, var delivering_lng: Double, var delivery_time: DeliveryTimeData, var details: List<DetailData>, var id: Int, var image: String, var order_note: String, var paid: Boolean, var payment_type: String, var price: Double, var provider: Provider, var request: Request, var service: Service, var status: String, var status_slug: String, var store_id: Int?, var store_name: String, var sub_total: Double, var tax: Double, var type: String, var updated_at: String, var user: User_) : Serializable
