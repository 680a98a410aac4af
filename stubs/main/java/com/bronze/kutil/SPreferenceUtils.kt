/*
 * Stand-in for com.bronze.kutil.SPreferenceUtils, which no registry reachable here serves: the
 * app's SharedPreferences behind init, getBoolean and put.
 */
package com.bronze.kutil

import android.content.Context
import android.content.SharedPreferences

object SPreferenceUtils {
    private lateinit var preferences: SharedPreferences

    fun init(context: Context) {
        preferences = context.applicationContext.getSharedPreferences("kutil_preferences", Context.MODE_PRIVATE)
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = preferences.getBoolean(key, defaultValue)

    fun put(key: String, value: Any) {
        val editor = preferences.edit()
        when (value) {
            is Boolean -> editor.putBoolean(key, value)
            else -> editor.putString(key, value.toString())
        }
        editor.apply()
    }
}
