// Stand-in for FirebaseApp: keeps the application context for the other Firebase stand-ins.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {
    companion object {
        private var app: FirebaseApp? = null

        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp? {
            app = FirebaseApp(context.applicationContext)
            return app
        }

        @JvmStatic
        fun getInstance(): FirebaseApp = checkNotNull(app) { "FirebaseApp.initializeApp was not called" }
    }
}
