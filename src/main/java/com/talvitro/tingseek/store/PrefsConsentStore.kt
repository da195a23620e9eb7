/*
 * Stores each consent key as a boolean in a private SharedPreferences file; a key never granted
 * reads as false.
 */
package com.talvitro.tingseek.store

import android.content.Context
import android.content.SharedPreferences

/** [ConsentStore] backed by SharedPreferences (survives process death). */
class PrefsConsentStore(context: Context, name: String = "consent") : ConsentStore {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE)

    override fun isGranted(key: String): Boolean = prefs.getBoolean(key, false)

    override fun grant(key: String) {
        // apply() writes to disk in the background, but isGranted sees the new value immediately.
        prefs.edit().putBoolean(key, true).apply()
    }
}
