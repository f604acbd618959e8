/*
 * Stores GdprSettings as a single Gson JSON string in SharedPreferences under SETTINGS_STORE. A
 * missing key reads as an empty string.
 */
package at.orf.android.gdpr

import android.content.SharedPreferences
import com.google.gson.Gson
import org.joda.time.DateTime

class GdprRepository(
    val gson: Gson,
    val sharedPreferences: SharedPreferences
) {

    companion object {
        const val SETTINGS_STORE = "my_gdpr"
    }

    /**
     * Gson returns null for empty input, so a missing entry yields default settings.
     */
    fun getSettings(): GdprSettings =
        gson.fromJson(sharedPreferences.getString(SETTINGS_STORE, ""), GdprSettings::class.java) ?: GdprSettings()

    fun saveSettings(gdprSettings: GdprSettings, updateDate: Boolean) {
        if (updateDate) gdprSettings.savedAt = DateTime()

        // commit writes synchronously before returning.
        sharedPreferences.edit()
            .putString(SETTINGS_STORE, gson.toJson(gdprSettings).toString())
            .commit()
    }

    fun hasData(): Boolean {
        return sharedPreferences.getString(SETTINGS_STORE, "") != ""
    }

    /**
     * Unlike hasData, this is true only once the settings were saved with updateDate set.
     */
    fun hasSaveData(): Boolean {
        return gson.fromJson(sharedPreferences.getString(SETTINGS_STORE, ""), GdprSettings::class.java)?.savedAt != null
    }
}
