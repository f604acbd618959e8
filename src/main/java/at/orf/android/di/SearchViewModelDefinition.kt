/*
 * Creates a search view model backed by the search repository single resolved from the scope. The
 * definition parameters are ignored.
 */
package at.orf.android.di

import at.orf.android.search.repository.SearchRepository
import at.orf.android.search.ui.SearchViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SearchViewModelDefinition : (Scope, DefinitionParameters) -> SearchViewModel {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): SearchViewModel {
        val repository = scope.get<SearchRepository>()
        return SearchViewModel(repository)
    }
}
