/*
 * Supplies a ConfigRepository on demand as a function object. Each invoke resolves it from the
 * given Koin scope when one is set, or otherwise from the Koin container reached through the
 * callbacks. Both lookups use the same qualifier and parameters.
 */
package at.orf.android.service.media

import android.content.ComponentCallbacks
import at.orf.android.player.repository.ConfigRepository
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class MusicServiceConfigRepositoryInjection(
  private val callbacks: ComponentCallbacks, private val qualifier: Qualifier?, private val scope: Scope?,
  private val parameters: (() -> DefinitionParameters)?
) : (() -> ConfigRepository) {

  override fun invoke(): ConfigRepository {
    val koin = callbacks.getKoin()
    return scope?.get(ConfigRepository::class, qualifier, parameters) ?: koin.get(ConfigRepository::class, qualifier, parameters)
  }
}
