/*
 * Builds the token identifier repository from the container's Gson and SharedPreferences. The push
 * repository is built with this repository, so both depend on that one instance.
 */
package at.orf.android.di

import android.content.SharedPreferences

import at.orf.android.push.repositories.TokenIdentifierRepository

import com.google.gson.Gson

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object TokenIdentifierRepositoryDefinition : (Scope, DefinitionParameters) -> TokenIdentifierRepository {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): TokenIdentifierRepository {
        val gson: Gson = scope.get()
        val preferences: SharedPreferences = scope.get()
        return TokenIdentifierRepository(gson, preferences)
    }
}
