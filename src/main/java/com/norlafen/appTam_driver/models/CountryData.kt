/*
 * Holds one country's codes, names, capitals and phone code as immutable, Serializable String
 * fields.
 */
package com.norlafen.appTam_driver.models

import java.io.Serializable

data class CountryData(
    val alpha_2: String,
    val alpha_3: String,
    val capital: String,
    val en_capital: String,
    val en_name: String,
    val name: String,
    val native_name: String,
    val phone_code: String
) : Serializable
