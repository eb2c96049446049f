/*
 * Singleton RxJava consumer that prints each received error to standard output.
 */
package com.norlafen.appTam_driver.utils

import io.reactivex.functions.Consumer

internal object ReadNotificationErrorConsumer : Consumer<Throwable> {


    override fun accept(error: Throwable) {

        // A null localizedMessage prints as the text null.
        println("error => " +error.localizedMessage +" , ====== , " +error );
    }
}
