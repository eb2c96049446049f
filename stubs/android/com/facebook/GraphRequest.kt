// Stand-in for Facebook's Graph API "me" request: answers with the local test user named by the token.
package com.facebook

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class GraphRequest private constructor(private val accessToken: AccessToken?, private val callback: GraphJSONObjectCallback) {
    var parameters: Bundle = Bundle()

    /**
     * Unlike the Facebook SDK, this stub makes no network request and ignores parameters: the
     * answer is built locally.
     */
    fun executeAsync() {
        val me = JSONObject()
        accessToken?.let {
            me.put("id", it.userId)
            me.put("name", "Facebook User ${it.userId}")
            me.put("email", "facebook${it.userId}@example.com")
        }
        Handler(Looper.getMainLooper()).post { callback.onCompleted(me, GraphResponse(me)) }
    }

    fun interface GraphJSONObjectCallback {
        fun onCompleted(`object`: JSONObject, response: GraphResponse)
    }

    companion object {
        @JvmStatic
        fun newMeRequest(accessToken: AccessToken?, callback: GraphJSONObjectCallback): GraphRequest =
            GraphRequest(accessToken, callback)
    }
}
