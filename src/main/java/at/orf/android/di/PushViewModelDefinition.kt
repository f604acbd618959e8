/*
 * Creates a push view model with the push repository single resolved from the scope. The
 * definition parameters are ignored.
 */
package at.orf.android.di

import at.orf.android.push.repositories.PushRepository
import at.orf.android.push.ui.PushViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object PushViewModelDefinition : Function2<Scope, DefinitionParameters, PushViewModel> {
    override fun invoke(scope: Scope, definitionParameters: DefinitionParameters) = PushViewModel(
        scope.get<PushRepository>(),
    )
}
