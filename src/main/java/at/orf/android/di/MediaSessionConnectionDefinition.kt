/*
 * Produces the media session connection by passing the Application resolved from the container to
 * provideMediaSessionConnection. The definition parameters are unused.
 */
package at.orf.android.di

import android.app.Application

import at.orf.android.service.common.MediaSessionConnection

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object MediaSessionConnectionDefinition : (Scope, DefinitionParameters) -> MediaSessionConnection {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): MediaSessionConnection {
        val app: Application = scope.get()
        return provideMediaSessionConnection(app)
    }
}
