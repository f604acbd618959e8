/*
 * Creates a studio view model with the studio repository single resolved from the scope. The
 * definition parameters are ignored.
 */
package at.orf.android.di

import at.orf.android.studio.StudioRepository
import at.orf.android.studio.StudioViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object StudioViewModelDefinition : Function2<Scope, DefinitionParameters, StudioViewModel> {
    override fun invoke(scope: Scope, definitionParameters: DefinitionParameters) = StudioViewModel(
        scope.get<StudioRepository>(),
    )
}
