/*
 * One page of YearData items with limit, page number, page count and total count.
 */
package com.norlafen.appTam_driver.models

data class CarsYearModel(
    val data: List<YearData>,
    val limit: Int,
    val page: Int,
    val pageCount: Int,
    val totalCount: Int
)
