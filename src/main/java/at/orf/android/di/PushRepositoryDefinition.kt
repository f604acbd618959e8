/*
 * Builds the push repository from three things: a String registered under the qualifier
 * pushApplicationName, the PushApi service and the token identifier repository single. The String
 * is found only if it was registered with exactly that qualifier name.
 */
package at.orf.android.di

import at.orf.android.api.PushApi
import at.orf.android.push.repositories.PushRepository
import at.orf.android.push.repositories.TokenIdentifierRepository

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object PushRepositoryDefinition : Function2<Scope, DefinitionParameters, PushRepository> {
    override fun invoke(scope: Scope, definitionParameters: DefinitionParameters) = PushRepository(
        scope.get<String>(named("pushApplicationName")),
        scope.get<PushApi>(),
        scope.get<TokenIdentifierRepository>(),
    )
}
