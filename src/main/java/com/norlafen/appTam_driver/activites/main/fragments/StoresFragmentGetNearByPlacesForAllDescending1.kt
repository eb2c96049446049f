package com.norlafen.appTam_driver.activites.main.fragments

import com.norlafen.appTam_driver.models.PlaceResult

import java.util.Comparator

import kotlin.comparisons.compareValues

/**
 * Sorts by distance descending by comparing p1 to p0, farthest place first.
 */
@Suppress("NAME_SHADOWING")
class StoresFragmentGetNearByPlacesForAllDescending1 : Comparator<PlaceResult> {
    override fun compare(p0: PlaceResult, p1: PlaceResult): Int {
        return compareValues(p1.distance,  p0.distance)

    }


}
