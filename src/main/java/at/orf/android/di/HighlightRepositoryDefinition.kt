/*
 * Builds the highlight repository for the container around the RadioApi resolved from the scope.
 * The definition parameters are ignored.
 */
package at.orf.android.di

import at.orf.android.api.RadioApi
import at.orf.android.ondemand.repository.HighlightRepository

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object HighlightRepositoryDefinition : Function2<Scope, DefinitionParameters, HighlightRepository> {
    override fun invoke(scope: Scope, definitionParameters: DefinitionParameters) = HighlightRepository(
        scope.get<RadioApi>(),
    )
}
