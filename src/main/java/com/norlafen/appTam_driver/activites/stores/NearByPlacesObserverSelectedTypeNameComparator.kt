/*
 * Orders nullable strings naturally, with null placed before any non-null string.
 */
package com.norlafen.appTam_driver.activites.stores

class NearByPlacesObserverSelectedTypeNameComparator<T: String?> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues(o1, o2)
    }
}
