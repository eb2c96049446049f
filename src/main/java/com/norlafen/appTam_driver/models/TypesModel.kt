/*
 * Holds a list of TypeData together with the limit, page, pageCount and totalCount integers.
 */
package com.norlafen.appTam_driver.models

data class TypesModel(
    val data: List<TypeData>,
    val limit: Int,
    val page: Int,
    val pageCount: Int,
    val totalCount: Int
)
