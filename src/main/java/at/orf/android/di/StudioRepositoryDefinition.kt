/*
 * Builds the studio repository for the container around the RadioApi resolved from the scope. The
 * definition parameters are unused.
 */
package at.orf.android.di

import at.orf.android.api.RadioApi
import at.orf.android.studio.StudioRepository

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object StudioRepositoryDefinition : (Scope, DefinitionParameters) -> StudioRepository {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): StudioRepository {
        val api: RadioApi = scope.get()
        return StudioRepository(api)
    }
}
