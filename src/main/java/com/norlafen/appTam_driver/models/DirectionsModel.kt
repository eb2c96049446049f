/*
 * Groups a list of waypoints, a list of routes and a status string, without validating any of
 * them.
 */
package com.norlafen.appTam_driver.models

data class DirectionsModel(
    val geocoded_waypoints: List<GeocodedWaypoint>,
    val routes: List<Route>,
    val status: String
)
