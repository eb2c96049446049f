/*
 * Holds polyline points packed into one string rather than a list.
 */
package com.norlafen.appTam_driver.models

data class OverviewPolyline(
    val points: String
)
