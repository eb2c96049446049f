/*
 * Holds one order record: accept, deleted and paidFromBalance flags, a client id, two number lists
 * for the destinations, a shop name, a status and times kept as plain strings.
 */
package com.norlafen.appTam_driver.models

data class Order__(
    val accept: Boolean,
    val client: Int,
    val clientDestination: List<Double>,
    val createdAt: String,
    val deleted: Boolean,
    val description: String,
    val id: Int,
    val paidFromBalance: Boolean,
    val shopDestination: List<Double>,
    val shopName: String,
    val status: String,
    val time: String,
    val updatedAt: String
)
