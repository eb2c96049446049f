package com.norlafen.appTam_driver.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The signed-in user's data, kept in the app's shared preferences under the keys in Constants.
 * Absent values read as "", 0 and false. The language is kept apart (LocaleHelper), so
 * clearPreferences leaves it.
 */
class MyPreferenceManager(context: Context) {

    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences("appTam_driver", Context.MODE_PRIVATE)

    fun getString(key: String): String? = preferences.getString(key, "")

    fun getInt(key: String): Int = preferences.getInt(key, 0)

    fun getBoolean(key: String): Boolean = preferences.getBoolean(key, false)

    fun putString(key: String, value: String?) = preferences.edit().putString(key, value).apply()

    fun putInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()

    fun putBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

    fun clearPreferences() = preferences.edit().clear().apply()

    companion object {
        /** Every manager reads the same preferences, so a new one is as good as a kept one. */
        fun getInstance(context: Context): MyPreferenceManager? = MyPreferenceManager(context)
    }
}
