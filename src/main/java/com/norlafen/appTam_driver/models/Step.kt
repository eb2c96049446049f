/*
 * Describes one route step: its distance, duration, start and end points, polyline, instruction
 * text, maneuver and travel mode.
 */
package com.norlafen.appTam_driver.models

data class Step(
    val distance: DistanceX,
    val duration: DurationX,
    val end_location: EndLocationX,
    val html_instructions: String,
    val maneuver: String,
    val polyline: Polyline,
    val start_location: StartLocationX,
    val travel_mode: String
)
