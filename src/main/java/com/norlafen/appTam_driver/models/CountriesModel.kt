/*
 * Wraps CountryData entries in a MutableList that can be changed in place.
 */
package com.norlafen.appTam_driver.models

data class CountriesModel(val countries: MutableList<CountryData>)
