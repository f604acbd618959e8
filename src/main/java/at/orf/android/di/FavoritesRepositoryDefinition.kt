/*
 * Builds the favorites repository from the Gson and SharedPreferences singles resolved from the
 * container. The definition parameters are not used.
 */
package at.orf.android.di

import android.content.SharedPreferences

import at.orf.android.favorites.repository.FavoritesRepository

import com.google.gson.Gson

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object FavoritesRepositoryDefinition : (Scope, DefinitionParameters) -> FavoritesRepository {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): FavoritesRepository {
        val gson: Gson = scope.get()
        val preferences: SharedPreferences = scope.get()
        return FavoritesRepository(gson, preferences)
    }
}
