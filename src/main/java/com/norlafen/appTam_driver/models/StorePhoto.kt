package com.norlafen.appTam_driver.models

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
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
    // A Bitmap is not Serializable, so the photo is written as PNG bytes and read back from them.
    private fun writeReplace(): Any = Serialized(
        ByteArrayOutputStream().also { image.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray(), width, height
    )

    private class Serialized(val png: ByteArray, val width: Double, val height: Double) : Serializable {
        private fun readResolve(): Any = StorePhoto(BitmapFactory.decodeByteArray(png, 0, png.size), width, height)
    }
}
