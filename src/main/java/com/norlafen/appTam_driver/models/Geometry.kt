/*
 * Serializing succeeds only if its Location and any non-null Viewport are serializable.
 */
package com.norlafen.appTam_driver.models

import java.io.Serializable

data class Geometry(
    val location: Location,
    val viewport: Viewport?
) : Serializable
