// Stand-in for the Facebook SDK's entry point: nothing to set up.
package com.facebook

import android.content.Context

object FacebookSdk {
    @JvmStatic
    fun sdkInitialize(applicationContext: Context) {}
}
