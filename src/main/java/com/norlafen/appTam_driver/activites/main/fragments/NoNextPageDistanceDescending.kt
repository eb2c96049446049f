/*
 * Orders places farthest first by comparing b's distance to a's, so distances 7.2 and 0.9 give a
 * negative result and 7.2 leads.
 */
package com.norlafen.appTam_driver.activites.main.fragments

import com.norlafen.appTam_driver.models.PlaceResult

import java.util.Comparator

import kotlin.comparisons.compareValues

@Suppress("NAME_SHADOWING")
class NoNextPageDistanceDescending : Comparator<PlaceResult> {
    override fun compare(a: PlaceResult, b: PlaceResult): Int {
        return compareValues(b.distance,  a.distance)

    }


}
