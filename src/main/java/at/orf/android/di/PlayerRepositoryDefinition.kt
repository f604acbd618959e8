/*
 * Builds the player repository for the container around the RadioApi resolved from the scope. The
 * definition parameters are not used.
 */
package at.orf.android.di

import at.orf.android.api.RadioApi
import at.orf.android.player.repository.PlayerRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object PlayerRepositoryDefinition: (Scope, DefinitionParameters) -> PlayerRepository {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): PlayerRepository {
        val api = scope.get<RadioApi>()
        return PlayerRepository(api)
    }
}
