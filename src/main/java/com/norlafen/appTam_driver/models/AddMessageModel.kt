/*
 * Wraps one Data value under a field named data.
 */
package com.norlafen.appTam_driver.models

data class AddMessageModel(
    val data: Data
)
