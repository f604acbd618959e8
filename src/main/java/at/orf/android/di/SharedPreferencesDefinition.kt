/*
 * Produces the shared preferences by passing the Application resolved from the container to
 * providePreferences. The definition parameters are unused.
 */
package at.orf.android.di

import android.app.Application
import android.content.SharedPreferences

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SharedPreferencesDefinition : (Scope, DefinitionParameters) -> SharedPreferences {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): SharedPreferences {
        val app: Application = scope.get()
        return providePreferences(app)
    }
}
