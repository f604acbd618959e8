/*
 * Creates a live radio view model and passes it the live radio repository single resolved from the
 * scope. The definition parameters are not read.
 */
package at.orf.android.di

import at.orf.android.player.LiveRadioViewModel
import at.orf.android.player.repository.LiveRadioRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object LiveRadioViewModelDefinition : (Scope, DefinitionParameters) -> LiveRadioViewModel {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): LiveRadioViewModel {
        val repository = scope.get<LiveRadioRepository>()
        return LiveRadioViewModel(repository)
    }
}
