/*
 * Lazy provider for OewaTracker. Each invoke resolves it from the given Koin scope when one
 * exists, otherwise from the component's global Koin container, using the same qualifier and
 * parameters.
 */
package at.orf.android.player

import android.content.ComponentCallbacks

import at.orf.android.oe3.oewa.OewaTracker

import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class PlayerFragmentOewaTrackerInjection(private val callbacks: ComponentCallbacks, private val qualifier: Qualifier?, private val scope: Scope?, private val parameters: ParametersDefinition?) : () -> OewaTracker {
    override fun invoke(): OewaTracker {
        val koin = callbacks.getKoin()
        return scope?.get(OewaTracker::class, qualifier, parameters) ?: koin.get(OewaTracker::class, qualifier, parameters)
    }
}
