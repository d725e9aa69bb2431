/*
 * Static wrapper around a single private SharedPreferences file. init must run before any other
 * call, or the lateinit prefs throws.
 */
package com.elrinex.parcoin.utils

import android.content.Context
import android.content.SharedPreferences

class Prefs {

    companion object {

        lateinit var prefs: SharedPreferences

        fun init(context: Context) {
            this.prefs = context.getSharedPreferences(
                "parcoin_pref", Context.MODE_PRIVATE
            )
        }

        fun putBoolean(field: String, value: Boolean) {
            // apply() writes asynchronously: the value is readable at once but may not be on disk
            // yet.
            prefs.edit().putBoolean(field, value).apply()
        }

        fun getBoolean(field: String): Boolean {
            // Missing keys read as false; getString below returns null for them.
            return prefs.getBoolean(field, false)
        }

        fun putString(field: String, value: String) {
            prefs.edit().putString(field, value).apply()
        }

        fun getString(field: String): String? {
            return prefs.getString(field, null)
        }

        fun removeString(field: String) {
            prefs.edit().remove(field).apply()
        }
    }
}
