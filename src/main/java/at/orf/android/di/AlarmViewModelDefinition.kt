/*
 * Creates an alarm view model for the container and hands it the alarm settings repository
 * resolved from the same scope. The definition parameters are ignored.
 */
package at.orf.android.di

import at.orf.android.alarm.repository.AlarmSettingsRepository
import at.orf.android.alarm.ui.AlarmViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AlarmViewModelDefinition : (Scope, DefinitionParameters) -> AlarmViewModel {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AlarmViewModel {
        val repository = scope.get<AlarmSettingsRepository>()
        return AlarmViewModel(repository)
    }
}
