/*
 * Persists the push token identifier as one SharedPreferences string. A missing value is read back
 * as an empty string.
 */
package at.orf.android.push.repositories

import android.content.SharedPreferences

import com.google.gson.Gson

private const val PUSH_TOKEN_IDENTIFIER = "PUSH_TOKEN_IDENTIFIER"

class TokenIdentifierRepository(
    val gson: Gson,
    val sharedPreferences: SharedPreferences,
) {

    fun getTokenIdentifier() =
            sharedPreferences.getString(PUSH_TOKEN_IDENTIFIER, "") ?: ""

    fun saveTokenIdentifier(tokenIdentifier: String) {
        // apply writes to disk in the background and reports no failure.
        sharedPreferences.edit().putString(PUSH_TOKEN_IDENTIFIER, tokenIdentifier).apply()
    }

    fun storeHasData() =
            sharedPreferences.getString(PUSH_TOKEN_IDENTIFIER, "") != ""

}
