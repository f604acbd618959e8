/*
 * Builds the GDPR repository from the container's Gson and shared preferences, both resolved
 * without a qualifier. The definition parameters are ignored.
 */
package at.orf.android.di

import android.content.SharedPreferences

import at.orf.android.gdpr.GdprRepository

import com.google.gson.Gson

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object GdprRepositoryDefinition : (Scope, DefinitionParameters) -> GdprRepository {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): GdprRepository {
        val gson: Gson = scope.get()
        val preferences: SharedPreferences = scope.get()
        return GdprRepository(gson, preferences)
    }
}
