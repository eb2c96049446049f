/*
 * Mutable, Serializable service record pairing Arabic and English texts with an image and a
 * Services_Info list.
 */
package com.norlafen.appTam_driver.models

import java.io.Serializable

data class Service(
              var id: Int,
        var name_ar: String,
         var name_en: String,
         var description_ar: String,
          var description_en: String,
         var image: String,
          var stores: List<Services_Info>
          ):Serializable {

    
}
