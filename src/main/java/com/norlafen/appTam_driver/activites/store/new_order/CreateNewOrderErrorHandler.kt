/*
 * Handles a Throwable by printing a blank line; the error itself is not read.
 */
package com.norlafen.appTam_driver.activites.store.new_order

import io.reactivex.functions.Consumer

object CreateNewOrderErrorHandler : Consumer<Throwable> {
    override fun accept(e: Throwable?) {
        println()
    }

}
