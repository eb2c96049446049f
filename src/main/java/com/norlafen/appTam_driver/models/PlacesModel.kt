/*
 * Groups a list of PlaceResult records with a status, attributions and a next-page token string.
 */
package com.norlafen.appTam_driver.models

import java.io.Serializable

data class PlacesModel(
    val html_attributions: List<Any>,
    val next_page_token: String,
    val results: List<PlaceResult>,
    val status: String
):Serializable
