package com.norlafen.appTam_driver.models

/**
 * img is typed Int, and all three fields are required at construction.
 */
data class IntroModel(
    val txt:String,
    val description:String,
    val img:Int
)
