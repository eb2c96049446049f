/*
 * One page of BankData entries with limit, page, pageCount and totalCount.
 */
package com.norlafen.appTam_driver.models

data class BanksModel(
    val data: List<BankData>,
    val limit: Int,
    val page: Int,
    val pageCount: Int,
    val totalCount: Int
)
