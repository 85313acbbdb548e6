// Stand-in for the FastSave library (not served): a SharedPreferences store.
package com.appizona.yehiahd.fastsave

import android.content.Context
import android.content.SharedPreferences

object FastSave {
    private lateinit var preferences: SharedPreferences

    fun init(context: Context) {
        preferences = context.getSharedPreferences("FastSave", Context.MODE_PRIVATE)
    }

    fun getInstance() = this

    fun saveBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

    fun getBoolean(key: String) = preferences.getBoolean(key, false)
}
