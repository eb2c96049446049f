/*
 * Pairs a Northeast and a Southwest value, and serializes only if both of those types do.
 */
package com.norlafen.appTam_driver.models

import java.io.Serializable

data class Viewport(
	val northeast: Northeast,
	val southwest: Southwest
): Serializable
