/*
 * Supplies a PodcastRepository on demand as a function object. Each invoke resolves it from the
 * supplied Koin scope when that scope is non-null, and otherwise from the Koin container reached
 * through the component callbacks. Both lookups use the same qualifier and parameters.
 */
package at.orf.android.service.media

import android.content.ComponentCallbacks
import at.orf.android.podcasts.repository.PodcastRepository
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class MusicServicePodcastRepositoryInjection(
  private val callbacks: ComponentCallbacks, private val qualifier: Qualifier?, private val scope: Scope?,
  private val parameters: (() -> DefinitionParameters)?
) : (() -> PodcastRepository) {

  override fun invoke(): PodcastRepository {
    val koin = callbacks.getKoin()
    return scope?.get(PodcastRepository::class, qualifier, parameters) ?: koin.get(PodcastRepository::class, qualifier, parameters)
  }
}
