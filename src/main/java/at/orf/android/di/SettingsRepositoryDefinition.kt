/*
 * Builds the settings repository from the container's Gson and SharedPreferences singles, resolved
 * without a qualifier. The definition parameters are ignored.
 */
package at.orf.android.di

import android.content.SharedPreferences

import at.orf.android.settings.repository.SettingsRepository

import com.google.gson.Gson

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SettingsRepositoryDefinition : Function2<Scope, DefinitionParameters, SettingsRepository> {
    override fun invoke(scope: Scope, definitionParameters: DefinitionParameters) = SettingsRepository(
        scope.get<Gson>(),
        scope.get<SharedPreferences>(),
    )
}
