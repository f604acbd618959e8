/*
 * Creates a sleep timer view model backed by the sleep timer repository single from the scope. The
 * definition parameters are not read.
 */
package at.orf.android.di

import at.orf.android.sleeptimer.SleepTimerRepository
import at.orf.android.sleeptimer.SleepTimerViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SleepTimerViewModelDefinition : (Scope, DefinitionParameters) -> SleepTimerViewModel {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): SleepTimerViewModel {
        val repository = scope.get<SleepTimerRepository>()
        return SleepTimerViewModel(repository)
    }
}
