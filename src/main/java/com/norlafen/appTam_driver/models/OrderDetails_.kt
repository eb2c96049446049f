/*
 * Holds a product id and quantity, both strings, with its addon list.
 */
package com.norlafen.appTam_driver.models

import java.util.ArrayList

data class OrderDetails_( var product_id: String, var quantity: String, var addons:ArrayList<productAddons>)
