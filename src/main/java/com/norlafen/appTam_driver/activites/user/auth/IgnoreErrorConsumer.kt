/*
 * An Rx error consumer that discards every Throwable, including null.
 */
package com.norlafen.appTam_driver.activites.user.auth

import io.reactivex.functions.Consumer

object IgnoreErrorConsumer : Consumer<Throwable?> {
    override fun accept(throwable: Throwable?) {}
}
