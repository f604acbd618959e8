/*
 * Builds the search repository for the container around the RadioApi resolved from the scope. The
 * definition parameters go unused.
 */
package at.orf.android.di

import at.orf.android.api.RadioApi
import at.orf.android.search.repository.SearchRepository

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SearchRepositoryDefinition : Function2<Scope, DefinitionParameters, SearchRepository> {
    override fun invoke(scope: Scope, definitionParameters: DefinitionParameters) = SearchRepository(
        scope.get<RadioApi>(),
    )
}
