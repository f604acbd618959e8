/*
 * Creates a video news view model backed by the video news repository single resolved from the
 * scope. The definition parameters are not read.
 */
package at.orf.android.di

import at.orf.android.videonews.repository.VideoNewsRepository
import at.orf.android.videonews.ui.VideoNewsViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object VideoNewsViewModelDefinition : (Scope, DefinitionParameters) -> VideoNewsViewModel {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): VideoNewsViewModel {
        val repository = scope.get<VideoNewsRepository>()
        return VideoNewsViewModel(repository)
    }
}
