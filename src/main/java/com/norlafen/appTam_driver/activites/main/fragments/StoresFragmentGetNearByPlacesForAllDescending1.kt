package com.norlafen.appTam_driver.activites.main.fragments

import com.norlafen.appTam_driver.models.PlaceResult

import java.util.Comparator

import kotlin.comparisons.compareValues

/**
 * Sorts by distance descending by comparing b to a, farthest place first.
 */
@Suppress("NAME_SHADOWING")
class StoresFragmentGetNearByPlacesForAllDescending1 : Comparator<PlaceResult> {
    override fun compare(a: PlaceResult, b: PlaceResult): Int {
        return compareValues(b.distance,  a.distance)

    }


}
