/*
 * Pairs a Drawable with a name, a Double number and an Int type.
 */
package com.norlafen.appTam_driver.models

import android.graphics.drawable.Drawable

data class ProfileModel(
            var img: Drawable,
            var name: String,
            var number: Double,
            var type: Int)
