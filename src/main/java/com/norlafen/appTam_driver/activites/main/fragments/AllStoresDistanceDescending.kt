/*
 * Orders places farthest first: comparing b's distance to a's means distances 3.0 and 1.5 give a
 * negative result, so 3.0 sorts ahead.
 */
package com.norlafen.appTam_driver.activites.main.fragments

import com.norlafen.appTam_driver.models.PlaceResult

import java.util.Comparator

import kotlin.comparisons.compareValues

@Suppress("NAME_SHADOWING")
class AllStoresDistanceDescending : Comparator<PlaceResult> {
    override fun compare(a: PlaceResult, b: PlaceResult): Int {
        return compareValues(b.distance,  a.distance)

    }


}
