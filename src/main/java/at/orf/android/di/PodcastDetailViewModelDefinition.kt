/*
 * Creates a podcast detail view model and gives it the podcast repository single resolved from the
 * scope. The definition parameters are unused.
 */
package at.orf.android.di

import at.orf.android.podcasts.repository.PodcastRepository
import at.orf.android.podcasts.ui.PodcastDetailViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object PodcastDetailViewModelDefinition : Function2<Scope, DefinitionParameters, PodcastDetailViewModel> {
    override fun invoke(scope: Scope, definitionParameters: DefinitionParameters) = PodcastDetailViewModel(
        scope.get<PodcastRepository>(),
    )
}
