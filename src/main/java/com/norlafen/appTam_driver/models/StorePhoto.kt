package com.norlafen.appTam_driver.models

import android.graphics.Bitmap
import java.io.Serializable

/**
 * The width and height are stored apart from the bitmap and are never checked against its pixel
 * size.
 */
data class StorePhoto(
    val image: Bitmap,
    val width: Double,
    val height: Double
) : Serializable{
}
