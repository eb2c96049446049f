/*
 * Holds one category with Arabic and English names and descriptions, plus image, type and date;
 * every field can be reassigned.
 */
package com.norlafen.appTam_driver.models

import java.io.Serializable

/**
 * Unlike CategoryData, selected defaults to false when not passed.
 */
data class Categoris_Info(var id:Int ,
                          var name_ar:String,
                          var name_en:String,
                          var description_ar:String,
                          var description_en:String,
                          var image:String,
                          var type:String,
                          var date:String,
                          var selected:Boolean=false
) : Serializable
