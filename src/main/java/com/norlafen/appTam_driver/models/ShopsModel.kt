/*
 * One page of ShopImageData plus limit, page, pageCount and totalCount.
 */
package com.norlafen.appTam_driver.models

data class ShopsModel(
    val `data`: List<ShopImageData>,
    val limit: Int,
    val page: Int,
    val pageCount: Int,
    val totalCount: Int
)
