package com.norlafen.appTam_driver.models

/**
 * image_resource is typed Int, and all three fields are required at construction.
 */
data class IntroModel(
    val title:String,
    val description:String,
    val image_resource:Int
)
