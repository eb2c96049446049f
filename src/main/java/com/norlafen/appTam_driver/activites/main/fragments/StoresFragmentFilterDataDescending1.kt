package com.norlafen.appTam_driver.activites.main.fragments

import com.norlafen.appTam_driver.models.PlaceResult

import java.util.Comparator

import kotlin.comparisons.compareValues

/**
 * Descending by distance: p1 is compared against p0, so larger distances come first.
 */
@Suppress("NAME_SHADOWING")
class StoresFragmentFilterDataDescending1 : Comparator<PlaceResult> {
    override fun compare(p0: PlaceResult, p1: PlaceResult): Int {
        return compareValues(p1.distance,  p0.distance)

    }


}
