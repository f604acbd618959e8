/*
 * Creates a traffic view model and passes it the traffic repository single resolved from the
 * scope. The definition parameters go unused.
 */
package at.orf.android.di

import at.orf.android.traffic.repository.TrafficRepository
import at.orf.android.traffic.ui.TrafficViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object TrafficViewModelDefinition : (Scope, DefinitionParameters) -> TrafficViewModel {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): TrafficViewModel {
        val repository = scope.get<TrafficRepository>()
        return TrafficViewModel(repository)
    }
}
