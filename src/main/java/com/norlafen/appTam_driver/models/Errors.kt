/*
 * Serializable holder whose message list can be replaced or changed in place.
 */
package com.norlafen.appTam_driver.models

import java.io.Serializable

data class Errors(
   var message: MutableList<String>
): Serializable
