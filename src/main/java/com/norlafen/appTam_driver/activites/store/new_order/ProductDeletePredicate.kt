/*
 * Tests whether a StoreProduct equals the item captured at construction, using ==, which calls
 * equals.
 */
package com.norlafen.appTam_driver.activites.store.new_order

import com.norlafen.appTam_driver.models.StoreProduct

import java.util.function.Predicate

class ProductDeletePredicate(private val item: StoreProduct) :
    Predicate<StoreProduct> {

    override fun test(product: StoreProduct): Boolean {
        return product == item
    }
}
