/*
 * Sorts places farthest first: compare(a, b) returns compareValues(b.distance, a.distance), so 6.0
 * precedes 1.0 in the result.
 */
package com.norlafen.appTam_driver.activites.main.fragments

import com.norlafen.appTam_driver.models.PlaceResult

import java.util.Comparator

import kotlin.comparisons.compareValues

@Suppress("NAME_SHADOWING")
class StoresFragmentGetNearByPlacesDescending1 : Comparator<PlaceResult> {
    override fun compare(a: PlaceResult, b: PlaceResult): Int {
        return compareValues(b.distance,  a.distance)

    }


}
