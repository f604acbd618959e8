/*
 * Builds the config repository for the container from the RabApi service and the shared
 * preferences, both resolved from the calling scope. The definition parameters go unused.
 */
package at.orf.android.di

import android.content.SharedPreferences
import at.orf.android.api.RabApi
import at.orf.android.player.repository.ConfigRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ConfigRepositoryDefinition: (Scope, DefinitionParameters) -> ConfigRepository {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ConfigRepository {
        val api = scope.get<RabApi>()
        val preferences = scope.get<SharedPreferences>()
        return ConfigRepository(api, preferences)
    }
}
