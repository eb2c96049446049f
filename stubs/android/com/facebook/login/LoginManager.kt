// Stand-in for Facebook's LoginManager: signs in the local test user without a Facebook screen.
package com.facebook.login

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import java.util.UUID

class LoginManager private constructor() {
    private var callback: FacebookCallback<LoginResult>? = null

    /** Delivers the sign-in, on the main looper, to the callback registered by then. */
    fun logInWithReadPermissions(activity: Activity, permissions: Collection<String>) {
        val result = LoginResult(AccessToken(UUID.randomUUID().toString(), TEST_USER_ID))
        Handler(Looper.getMainLooper()).post { callback?.onSuccess(result) }
    }

    fun registerCallback(callbackManager: CallbackManager?, callback: FacebookCallback<LoginResult>) {
        this.callback = callback
    }

    companion object {
        /** The local test account that every sign-in returns. */
        const val TEST_USER_ID = "1000"

        private val loginManager by lazy { LoginManager() }

        @JvmStatic
        fun getInstance(): LoginManager = loginManager
    }
}
