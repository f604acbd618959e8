/*
 * Resolves a GdprRepository from Koin on every invocation; a non-null scope is asked first,
 * otherwise the container reached through callbacks, with the same qualifier and parameters either
 * way.
 */
package at.orf.android

import android.content.ComponentCallbacks
import at.orf.android.gdpr.GdprRepository
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class MainActivityGdprRepositoryInjection(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val scope: Scope?,
    private val parameters: ParametersDefinition?
) : Function0<GdprRepository> {

    override fun invoke(): GdprRepository {
        val koin = callbacks.getKoin()
        return scope?.get(GdprRepository::class, qualifier, parameters) ?: koin.get(GdprRepository::class, qualifier, parameters)
    }

}
