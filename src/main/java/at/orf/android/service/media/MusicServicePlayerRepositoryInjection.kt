/*
 * Supplies a PlayerRepository on demand as a function object. Each invoke resolves it from the
 * given Koin scope if one was passed, or from the Koin container reached through the component
 * callbacks if not. Both lookups use the same qualifier and parameters.
 */
package at.orf.android.service.media

import android.content.ComponentCallbacks
import at.orf.android.player.repository.PlayerRepository
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class MusicServicePlayerRepositoryInjection(
  private val callbacks: ComponentCallbacks, private val qualifier: Qualifier?, private val scope: Scope?,
  private val parameters: (() -> DefinitionParameters)?
) : (() -> PlayerRepository) {

  override fun invoke(): PlayerRepository {
    val koin = callbacks.getKoin()
    return scope?.get(PlayerRepository::class, qualifier, parameters) ?: koin.get(PlayerRepository::class, qualifier, parameters)
  }
}
