/*
 * Orders strings ascending by their natural compareTo, so "apple" precedes "banana" and uppercase
 * letters precede lowercase ones.
 */
package com.norlafen.appTam_driver.activites.main.fragments

import java.util.Comparator

import kotlin.comparisons.compareValues

@Suppress("NAME_SHADOWING")
class  StoresFragmentGetNearByPlacesSortBy1 : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        return compareValues(a,b)
    }


}
