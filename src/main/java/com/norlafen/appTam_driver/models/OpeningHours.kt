/*
 * Holds a single open_now flag as a Serializable data class.
 */
package com.norlafen.appTam_driver.models

import java.io.Serializable

data class OpeningHours (

	val open_now : Boolean
) : Serializable
