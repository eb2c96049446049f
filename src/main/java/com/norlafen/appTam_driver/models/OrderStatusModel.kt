/*
 * Carries one reassignable message string, with the same shape as OrderPaidModel.
 */
package com.norlafen.appTam_driver.models

data class OrderStatusModel(
    var message: String
)
