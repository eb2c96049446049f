/*
 * Carries a single message string that can be reassigned, since it is a var.
 */
package com.norlafen.appTam_driver.models

data class OrderPaidModel(
    var message: String
)
