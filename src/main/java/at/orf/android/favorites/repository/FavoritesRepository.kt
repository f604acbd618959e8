/*
 * Keeps the favourites list as one JSON string in SharedPreferences and rewrites the whole list on
 * every change. Each operation reads the stored list afresh through getFavorites, so no list is
 * held in memory between calls.
 */
package at.orf.android.favorites.repository

import android.content.SharedPreferences

import at.orf.android.favorites.model.FavoriteSong

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

internal const val FAVORITES_STORE = "MY_FAVORITES"

class FavoritesRepository(
    private val gson: Gson,
    private val sharedPreferences: SharedPreferences
) {
    private val listType: Type = object : TypeToken<ArrayList<FavoriteSong>>() {}.type

    fun addFavorite(favoriteSong: FavoriteSong): Boolean {
        // Works as a toggle. If the id is already stored, that entry is removed and false is
        // returned. Otherwise the new song is put at the front of the stored list and true is
        // returned.
        return if (!removeFavoriteById(favoriteSong.id)) {
            val arrayList = ArrayList<FavoriteSong>()
            arrayList.add(favoriteSong)
            arrayList.addAll(getFavorites())
            sharedPreferences.edit().putString(FAVORITES_STORE, gson.toJson(arrayList, listType).toString()).apply()
            true
        } else {
            false
        }
    }

    fun hasFavoriteWithId(id: Int) = getFavorites().any { it.id == id }

    fun removeFavoriteById(id: Int): Boolean {
        val fixedArrayList = ArrayList<FavoriteSong>()
        fixedArrayList.addAll(getFavorites())
        var removed = false
        (0 until fixedArrayList.size).forEach { index ->
            if (index < fixedArrayList.size && fixedArrayList[index].id == id) {
                fixedArrayList.removeAt(index)
                removed = true
            }
        }
        if (removed) {
            sharedPreferences.edit().putString(FAVORITES_STORE, gson.toJson(fixedArrayList, listType).toString()).apply()
        }
        return removed
    }

    /**
     * Gson returns null for the empty default string, so a missing key gives an empty list.
     */
    fun getFavorites(): List<FavoriteSong> = gson.fromJson(sharedPreferences.getString(FAVORITES_STORE, ""), listType) ?: emptyList()

    /**
     * Any stored string counts as data, including an empty JSON array left after the last removal.
     */
    fun hasData(): Boolean =
        sharedPreferences.getString(FAVORITES_STORE, "") != ""
}
