package com.norlafen.appTam_driver.models

/**
 * One route of a directions answer; only its overview path is drawn.
 */
data class Route(
    val overview_polyline: OverviewPolyline
)
