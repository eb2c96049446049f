/*
 * Holds a single duplicated flag as the result of a phone check.
 */
package com.norlafen.appTam_driver.models

data class PhoneExistModel(
    val duplicated: Boolean
)
