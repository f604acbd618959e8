/*
 * Supplies the tracker by calling provideOewaTracker. Nothing is resolved from the scope and the
 * parameters are ignored.
 */
package at.orf.android.di

import at.orf.android.oe3.oewa.OewaTracker

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object OewaTrackerDefinition : (Scope, DefinitionParameters) -> OewaTracker {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): OewaTracker =
        provideOewaTracker()
}
