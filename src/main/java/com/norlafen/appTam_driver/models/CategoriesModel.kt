/*
 * Wraps a list of category entries in a single data field.
 */
package com.norlafen.appTam_driver.models

data class CategoriesModel(
    val data: List<CategoryData>
)
