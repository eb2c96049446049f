/*
 * An RxJava error consumer that prints the throwable to standard output.
 */
package com.norlafen.appTam_driver.activites.order

import io.reactivex.functions.Consumer

internal object ChangeOrderStatusErrorConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        println(throwable)
    }
}
