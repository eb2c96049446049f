/*
 * Pairs the compound and global code strings; both are non-null and the pair is Serializable.
 */
package com.norlafen.appTam_driver.models

import java.io.Serializable

data class PlusCode(
    val compound_code: String,
    val global_code: String
):Serializable
