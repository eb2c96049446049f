/*
 * Wraps a list of order offers under one data field.
 */
package com.norlafen.appTam_driver.models

data class OrderOffersModel(
    val data: List<OrderOffersData>
)
