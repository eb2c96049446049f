/*
 * Compares distance, not priority, with b before a, so a place 4.0 away sorts ahead of one 2.5
 * away.
 */
package com.norlafen.appTam_driver.activites.main.fragments

import com.norlafen.appTam_driver.models.PlaceResult

import java.util.Comparator

import kotlin.comparisons.compareValues

@Suppress("NAME_SHADOWING")
class StoresFragmentCheckPriorityDescending2 : Comparator<PlaceResult> {
    override fun compare(a: PlaceResult, b: PlaceResult): Int {
        return compareValues(b.distance,  a.distance)

    }


}
