/*
 * Creates a live view model backed by the player repository single resolved from the scope. The
 * definition parameters are ignored.
 */
package at.orf.android.di

import at.orf.android.player.repository.PlayerRepository
import at.orf.android.player.ui.LiveViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object LiveViewModelDefinition : (Scope, DefinitionParameters) -> LiveViewModel {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): LiveViewModel {
        val repository = scope.get<PlayerRepository>()
        return LiveViewModel(repository)
    }
}
