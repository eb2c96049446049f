package com.norlafen.appTam_driver.activites.main.fragments

import com.norlafen.appTam_driver.models.PlaceResult

import java.util.Comparator

import kotlin.comparisons.compareValues

/**
 * Compares distance with the arguments swapped, so the farthest place sorts first.
 */
@Suppress("NAME_SHADOWING")
class StoresFragmentCheckPriorityDescending2 : Comparator<PlaceResult> {
    override fun compare(p0: PlaceResult, p1: PlaceResult): Int {
        return compareValues(p1.distance,  p0.distance)

    }


}
