/*
 * Creates a podcasts list view model, passing it the podcast repository single from the scope. The
 * definition parameters go unused.
 */
package at.orf.android.di

import at.orf.android.podcasts.repository.PodcastRepository
import at.orf.android.podcasts.ui.PodcastsViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object PodcastsViewModelDefinition : Function2<Scope, DefinitionParameters, PodcastsViewModel> {
    override fun invoke(scope: Scope, definitionParameters: DefinitionParameters) = PodcastsViewModel(
        scope.get<PodcastRepository>(),
    )
}
