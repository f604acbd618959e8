/*
 * Builds the traffic repository for the container around the RabApi service resolved from the
 * scope. The definition parameters are ignored.
 */
package at.orf.android.di

import at.orf.android.api.RabApi
import at.orf.android.traffic.repository.TrafficRepository

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object TrafficRepositoryDefinition : Function2<Scope, DefinitionParameters, TrafficRepository> {
    override fun invoke(scope: Scope, definitionParameters: DefinitionParameters) = TrafficRepository(
        scope.get<RabApi>(),
    )
}
