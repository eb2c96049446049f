/*
 * Wrapper whose single data field holds one NewOfferAddedData.
 */
package com.norlafen.appTam_driver.models

data class NewOfferAddedModel(
    val data: NewOfferAddedData
)
