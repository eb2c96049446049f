package com.norlafen.appTam_driver.activites.main.fragments

import com.norlafen.appTam_driver.models.PlaceResult

import java.util.Comparator

import kotlin.comparisons.compareValues

/**
 * Descending by distance: b is compared against a, so larger distances come first.
 */
@Suppress("NAME_SHADOWING")
class StoresFragmentFilterDataDescending1 : Comparator<PlaceResult> {
    override fun compare(a: PlaceResult, b: PlaceResult): Int {
        return compareValues(b.distance,  a.distance)

    }


}
