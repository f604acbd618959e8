/*
 * Creates a player view model from the media session connection and shared preferences singles.
 * Every player view model instance therefore works with the same connection. The definition
 * parameters are ignored.
 */
package at.orf.android.di

import android.content.SharedPreferences
import at.orf.android.player.PlayerViewModel
import at.orf.android.service.common.MediaSessionConnection
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object PlayerViewModelDefinition : (Scope, DefinitionParameters) -> PlayerViewModel {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): PlayerViewModel {
        val connection = scope.get<MediaSessionConnection>()
        val preferences = scope.get<SharedPreferences>()
        return PlayerViewModel(connection, preferences)
    }
}
