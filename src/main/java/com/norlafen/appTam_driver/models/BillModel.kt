/*
 * Pairs a Bill with a message; serializable because Bill is too.
 */
package com.norlafen.appTam_driver.models

import java.io.Serializable

data class BillModel(
    var bill: Bill,
    var message: String
): Serializable
