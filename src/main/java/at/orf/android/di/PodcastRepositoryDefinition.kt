/*
 * Builds the podcast repository from RabApi, Gson and SharedPreferences, each resolved from the
 * container.
 */
package at.orf.android.di

import android.content.SharedPreferences
import at.orf.android.api.RabApi
import at.orf.android.podcasts.repository.PodcastRepository
import com.google.gson.Gson
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object PodcastRepositoryDefinition : Function2<Scope, DefinitionParameters, PodcastRepository> {
    /**
     * All three lookups pass no qualifier and no parameters. A null result from any of them is
     * turned by error() into an IllegalStateException.
     */
    override fun invoke(s: Scope, defParams: DefinitionParameters): PodcastRepository = PodcastRepository(s.get<RabApi>(null, null) ?: error("$s is not registered - Koin is null"), s.get<Gson>(null, null) ?: error("$s is not registered - Koin is null"), s.get<SharedPreferences>(null, null) ?: error("$s is not registered - Koin is null"))
}
