/*
 * Creates the on-demand view model from two singles resolved from the scope, the broadcast
 * repository and then the highlight repository, in constructor order. The definition parameters
 * are ignored.
 */
package at.orf.android.di

import at.orf.android.ondemand.repository.BroadcastRepository
import at.orf.android.ondemand.repository.HighlightRepository
import at.orf.android.ondemand.ui.OnDemandViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object OnDemandViewModelDefinition : Function2<Scope, DefinitionParameters, OnDemandViewModel> {
    override fun invoke(scope: Scope, definitionParameters: DefinitionParameters) = OnDemandViewModel(
        scope.get<BroadcastRepository>(),
        scope.get<HighlightRepository>(),
    )
}
