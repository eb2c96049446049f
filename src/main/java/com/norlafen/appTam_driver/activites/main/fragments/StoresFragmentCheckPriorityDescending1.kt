/*
 * Orders places by priority, highest first: swapping the arguments makes priorities 5 and 2
 * compare as 2 versus 5, which is negative, so 5 leads.
 */
package com.norlafen.appTam_driver.activites.main.fragments

import com.norlafen.appTam_driver.models.PlaceResult

import java.util.Comparator

import kotlin.comparisons.compareValues

@Suppress("NAME_SHADOWING")
class StoresFragmentCheckPriorityDescending1 : Comparator<PlaceResult> {
    override fun compare(a: PlaceResult, b: PlaceResult): Int {
        return compareValues(b.priority,  a.priority)

    }


}
