/*
 * Mirrors Service field for field, but its stores list holds CategoryStoresModel items, one
 * nesting level deeper.
 */
package com.norlafen.appTam_driver.models

import java.io.Serializable

data class Services_Info(
              var id: Int,
        var name_ar: String,
         var name_en: String,
         var description_ar: String,
          var description_en: String,
         var image: String,
          var stores:List<CategoryStoresModel>
          ): Serializable {


}
