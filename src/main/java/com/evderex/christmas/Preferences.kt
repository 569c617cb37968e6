/*
 * Wraps the default SharedPreferences so that each Setting reads the stored value afresh on every
 * get(). Any write except to lastInitTime raises the shared changed flag, and writes go through
 * apply().
 */
package com.evderex.christmas

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

/** A setting: get() reads its stored value. */
class Setting<T>(val get: () -> T)

/** The wallpaper's settings, over the app's default SharedPreferences. */
class Preferences(private val shared: SharedPreferences) : SharedPreferences.OnSharedPreferenceChangeListener {

    init { shared.registerOnSharedPreferenceChangeListener(this) }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String?) {
        // lastInitTime is left out so that a rebuild recording its own start time does not flag
        // another rebuild; a null key still counts as a change.
        if (key != "lastInitTime") changed = true
    }

    fun touchEnabled() = Setting { shared.getBoolean("touch", true) }
    fun particleCount() = Setting { shared.getInt("count", 3) }
    fun useSprites() = Setting { shared.getBoolean("sprites", true) }
    fun music() = Setting { shared.getBoolean("music", true) }
    fun setMusic(on: Boolean) = shared.edit().putBoolean("music", on).apply()
    fun setLastInitTime(time: Long) = shared.edit().putLong("lastInitTime", time).apply()

    companion object {
        // a setting has changed since the last rebuild
        @Volatile
        var changed = false
        private var instance: Preferences? = null

        fun getInstance(context: Context): Preferences {
            val shared = PreferenceManager.getDefaultSharedPreferences(context)
            // The cached instance is replaced only when the default SharedPreferences object
            // differs by identity, so repeat calls share one registered listener.
            if (instance?.shared !== shared) instance = Preferences(shared)
            return instance!!
        }
    }
}
