/*
 * Builds the live radio repository for the container around the RabApi service resolved from the
 * scope. The definition parameters are ignored.
 */
package at.orf.android.di

import at.orf.android.api.RabApi
import at.orf.android.player.repository.LiveRadioRepository

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object LiveRadioRepositoryDefinition : (Scope, DefinitionParameters) -> LiveRadioRepository {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): LiveRadioRepository {
        val api: RabApi = scope.get()
        return LiveRadioRepository(api)
    }
}
