/*
 * Creates a settings view model and passes it the settings repository single resolved from the
 * scope. The definition parameters are not read.
 */
package at.orf.android.di

import at.orf.android.settings.SettingsViewModel
import at.orf.android.settings.repository.SettingsRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SettingsViewModelDefinition : (Scope, DefinitionParameters) -> SettingsViewModel {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): SettingsViewModel {
        val repository = scope.get<SettingsRepository>()
        return SettingsViewModel(repository)
    }
}
