/*
 * Builds the sleep timer repository from the Gson and SharedPreferences singles resolved from the
 * container. It is registered as a single, so all its users share one instance.
 */
package at.orf.android.di

import android.content.SharedPreferences

import at.orf.android.sleeptimer.SleepTimerRepository

import com.google.gson.Gson

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SleepTimerRepositoryDefinition : (Scope, DefinitionParameters) -> SleepTimerRepository {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): SleepTimerRepository {
        val gson: Gson = scope.get()
        val preferences: SharedPreferences = scope.get()
        return SleepTimerRepository(gson, preferences)
    }
}
