/*
 * Orders PlaceResult values by distance, largest first, by swapping the arguments to
 * compareValuesBy.
 */
package com.norlafen.appTam_driver.activites.main.fragments

import com.norlafen.appTam_driver.models.PlaceResult

class DistanceDescendingComparator<T : Any> : Comparator<PlaceResult> {

    override fun compare(a: PlaceResult, b: PlaceResult): Int {
        return compareValuesBy(b, a ) { it.distance }
    }

}
