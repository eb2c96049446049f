/*
 * Wraps exactly one AboutData object under a field named data.
 */
package com.norlafen.appTam_driver.models

data class AboutModel(
    val data: AboutData
)
