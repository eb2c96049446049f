/*
 * Wraps a single message string, the only field of this model.
 */
package com.norlafen.appTam_driver.models

data class SuccessMessage (
    val message: String
        )
