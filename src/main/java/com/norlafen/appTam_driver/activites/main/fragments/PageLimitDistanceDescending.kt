/*
 * Sorts places by descending distance: with b passed first, distances 2.0 and 5.0 give a positive
 * result, placing 5.0 ahead.
 */
package com.norlafen.appTam_driver.activites.main.fragments

import com.norlafen.appTam_driver.models.PlaceResult

import java.util.Comparator

import kotlin.comparisons.compareValues

@Suppress("NAME_SHADOWING")
class PageLimitDistanceDescending : Comparator<PlaceResult> {
    override fun compare(a: PlaceResult, b: PlaceResult): Int {
        return compareValues(b.distance,  a.distance)

    }


}
