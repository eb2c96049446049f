/*
 * Sets up the application object: it keeps a static reference to itself for a global context
 * getter, passes its base context through LocaleHelper, and on creation starts Firebase, the
 * Facebook SDK with app-event logging, and Cloudinary's MediaManager.
 */
package com.norlafen.appTam_driver

import android.app.Application
import android.content.Context
import com.cloudinary.android.MediaManager
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.FirebaseApp
import com.norlafen.appTam_driver.utils.LocaleHelper

class MyApplication : Application() {

    companion object {
        private var instance: MyApplication? = null

        fun applicationContext(): Context {
            // Throws a NullPointerException if called before the application object is
            // constructed, since instance is only assigned in init.
            return instance!!.applicationContext
        }
    }

    init {
        instance = this
    }

    /** The app context reads in the chosen language too, like every activity (see BaseActivity). */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)
        FacebookSdk.sdkInitialize(applicationContext)
        AppEventsLogger.activateApp(this)
        MediaManager.init(this)
    }

}
