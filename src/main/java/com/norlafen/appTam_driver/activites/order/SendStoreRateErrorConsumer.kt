/*
 * An RxJava error consumer that prints the throwable's toString() to standard output.
 */
package com.norlafen.appTam_driver.activites.order

import io.reactivex.functions.Consumer

internal object SendStoreRateErrorConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        println(throwable.toString())
    }
}
