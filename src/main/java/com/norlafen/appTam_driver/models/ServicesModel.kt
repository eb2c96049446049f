/*
 * Wrapper whose single data field holds the list of ServiceData entries.
 */
package com.norlafen.appTam_driver.models

data class ServicesModel(
    val data: List<ServiceData>
)
