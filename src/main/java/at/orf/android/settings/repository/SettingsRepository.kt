/*
 * Saves one Settings object as a single JSON string in SharedPreferences under one key and reads
 * it back with Gson. A change loads the current object, sets one field and writes the whole object
 * back synchronously with commit.
 */
package at.orf.android.settings.repository

import android.content.SharedPreferences

import at.orf.android.settings.models.Settings

import com.google.gson.Gson

internal const val SETTINGS_STORE = "my_settings_autoplay"

class SettingsRepository(
    internal var gson: Gson,
    internal var sharedPreferences: SharedPreferences
) {
    fun getSetting(): Settings {
        val returnedString = sharedPreferences.getString(SETTINGS_STORE, "")
        // Gson returns null for an empty or missing string, so the default Settings is used when
        // nothing has been saved.
        return gson.fromJson(returnedString, Settings::class.java) ?: Settings()
    }

    fun enableAutoPlay(enabled: Boolean) {
        val settings = getSetting()
        settings.isAutoPlay = enabled
        saveSettings(settings)
    }

    private fun saveSettings(settings: Settings) {
        sharedPreferences.edit().putString(SETTINGS_STORE, gson.toJson(settings).toString()).commit()
    }

}
