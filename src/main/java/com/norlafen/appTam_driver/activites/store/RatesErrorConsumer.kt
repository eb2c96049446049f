package com.norlafen.appTam_driver.activites.store

import io.reactivex.functions.Consumer

/**
 * Holds no state; a failed rates load changes nothing on screen.
 */
internal object RatesErrorConsumer : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        // Errors while loading rates are ignored.
    }
}
