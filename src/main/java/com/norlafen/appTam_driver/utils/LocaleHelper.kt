package com.norlafen.appTam_driver.utils

import android.content.Context
import android.content.res.Configuration

import java.util.Locale

/**
 * The app's language ("ar" or "en"; the device's until one is chosen), kept in its own preferences
 * file so that logging out keeps it, and applied to each activity as it attaches.
 */
object LocaleHelper {

    private const val LANGUAGE = "language"

    fun onAttach(context: Context): Context = withLanguage(context, getLanguage(context)!!)

    fun getLanguage(context: Context): String? =
        preferences(context).getString(LANGUAGE, Locale.getDefault().language)

    /** Keeps the language (written at once: the caller restarts the app) and returns the context in it. */
    fun setLocale(context: Context, language: String): Context {
        preferences(context).edit().putString(LANGUAGE, language).commit()
        return withLanguage(context, language)
    }

    private fun preferences(context: Context) = context.getSharedPreferences("locale", Context.MODE_PRIVATE)

    private fun withLanguage(context: Context, language: String): Context {
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(Locale(language))
        return context.createConfigurationContext(configuration)
    }
}
