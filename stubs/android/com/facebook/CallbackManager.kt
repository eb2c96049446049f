// Stand-in for Facebook's CallbackManager: the sign-in stand-in answers without an activity result.
package com.facebook

import android.content.Intent

class CallbackManager private constructor() {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = false

    object Factory {
        @JvmStatic
        fun create(): CallbackManager = CallbackManager()
    }
}
