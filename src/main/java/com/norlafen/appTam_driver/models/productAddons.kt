package com.norlafen.appTam_driver.models

/**
 * Pairs a mutable id and quantity, so changing either changes its hashCode.
 */
data class productAddons(
    var id: String,
    var quantity: String
)
