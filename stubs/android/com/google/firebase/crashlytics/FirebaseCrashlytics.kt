// Stand-in for Firebase Crashlytics: reports go to the log.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    fun recordException(throwable: Throwable) {
        Log.w("FirebaseCrashlytics", "recorded exception", throwable)
    }

    fun setCustomKey(key: String, value: Int) {
        // Only logged; Crashlytics would attach the key to later reports.
        Log.i("FirebaseCrashlytics", "$key = $value")
    }

    companion object {
        private val crashlytics by lazy { FirebaseCrashlytics() }

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = crashlytics
    }
}
