/*
 * Holds a lat and lng pair of doubles, kept Serializable.
 */
package com.norlafen.appTam_driver.models

import java.io.Serializable

data class Northeast (

	val lat : Double,
	val lng : Double
) : Serializable
