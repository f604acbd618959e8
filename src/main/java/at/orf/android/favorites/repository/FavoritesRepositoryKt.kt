@file:JvmName("FavoritesRepositoryKt")

package at.orf.android.favorites.repository

internal const val FAVORITES_STORE = "MY_FAVORITES"
