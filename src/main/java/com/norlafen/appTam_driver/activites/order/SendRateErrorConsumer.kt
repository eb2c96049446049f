package com.norlafen.appTam_driver.activites.order

import io.reactivex.functions.Consumer

internal object SendRateErrorConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        // An RxJava error consumer that prints the throwable's toString() to standard output.
        println(throwable.toString())
    }
}
