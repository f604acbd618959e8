/*
 * Builds the video news repository for the container around the RabApi service resolved from the
 * scope. The definition parameters are ignored.
 */
package at.orf.android.di

import at.orf.android.api.RabApi
import at.orf.android.videonews.repository.VideoNewsRepository

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object VideoNewsRepositoryDefinition : (Scope, DefinitionParameters) -> VideoNewsRepository {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): VideoNewsRepository {
        val api: RabApi = scope.get()
        return VideoNewsRepository(api)
    }
}
