// Stand-in for Facebook app events: nothing is reported.
package com.facebook.appevents

import android.app.Application

class AppEventsLogger private constructor() {
    companion object {
        @JvmStatic
        fun activateApp(application: Application) {}
    }
}
