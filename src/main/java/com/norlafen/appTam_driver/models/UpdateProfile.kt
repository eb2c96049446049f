/*
 * Carries a single string in its data field and nothing else.
 */
package com.norlafen.appTam_driver.models

data class UpdateProfile(
    val data: String
)
