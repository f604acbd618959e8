/*
 * Creates a last-push-topics view model, passing it the push repository single from the scope. The
 * definition parameters go unused.
 */
package at.orf.android.di

import at.orf.android.push.repositories.PushRepository
import at.orf.android.push.ui.LastPushTopicsViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object LastPushTopicsViewModelDefinition : Function2<Scope, DefinitionParameters, LastPushTopicsViewModel> {
    override fun invoke(scope: Scope, definitionParameters: DefinitionParameters) = LastPushTopicsViewModel(
        scope.get<PushRepository>(),
    )
}
