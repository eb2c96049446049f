/*
 * A socket event listener that prints its args array to standard output.
 */
package com.norlafen.appTam_driver.activites.order

import io.socket.emitter.Emitter

internal object SetupEventPrinter : Emitter.Listener {
    override fun call(vararg args: Any) {
        println(args)
    }
}
