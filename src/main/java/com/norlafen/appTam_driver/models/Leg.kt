/*
 * Groups distance, duration, start and end addresses and coordinates, and steps; the two List<Any>
 * fields accept any element type.
 */
package com.norlafen.appTam_driver.models

data class Leg(
    val distance: Distance,
    val duration: Duration,
    val end_address: String,
    val end_location: EndLocation,
    val start_address: String,
    val start_location: StartLocation,
    val steps: List<Step>,
    val traffic_speed_entry: List<Any>,
    val via_waypoint: List<Any>
)
