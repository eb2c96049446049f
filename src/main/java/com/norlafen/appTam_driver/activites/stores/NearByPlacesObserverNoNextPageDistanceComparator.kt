/*
 * Puts farther place results first, because compareValues receives the second result's distance
 * before the first.
 */
package com.norlafen.appTam_driver.activites.stores

import com.norlafen.appTam_driver.models.PlaceResult

class NearByPlacesObserverNoNextPageDistanceComparator<T> : Comparator<PlaceResult> {
    override fun compare(o1: PlaceResult, o2: PlaceResult): Int {
        return compareValues(o2.distance, o1.distance )
    }
}
