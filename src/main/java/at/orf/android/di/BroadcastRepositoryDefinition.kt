/*
 * Builds the broadcast repository for the container around the RadioApi resolved from the scope.
 * The definition parameters are ignored.
 */
package at.orf.android.di

import at.orf.android.api.RadioApi
import at.orf.android.ondemand.repository.BroadcastRepository

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object BroadcastRepositoryDefinition : (Scope, DefinitionParameters) -> BroadcastRepository {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): BroadcastRepository {
        val api: RadioApi = scope.get()
        return BroadcastRepository(api)
    }
}
