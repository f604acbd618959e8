/*
 * Builds the alarm settings repository for the dependency container from the Gson and
 * SharedPreferences registered in the same container.
 */
package at.orf.android.di

import android.content.SharedPreferences
import at.orf.android.alarm.repository.AlarmSettingsRepository
import com.google.gson.Gson
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AlarmSettingsRepositoryDefinition : Function2<Scope, DefinitionParameters, AlarmSettingsRepository> {
    /**
     * Both lookups use no qualifier and no parameters. A null result ends in error(), which throws
     * IllegalStateException.
     */
    override fun invoke(s: Scope, defParams: DefinitionParameters): AlarmSettingsRepository = AlarmSettingsRepository(s.get<Gson>(null, null) ?: error("$s is not registered - Koin is null"), s.get<SharedPreferences>(null, null) ?: error("$s is not registered - Koin is null"))
}
