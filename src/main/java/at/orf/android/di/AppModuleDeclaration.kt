/*
 * Registers the app's repositories, service connection, preferences, tracker and view models in a
 * Koin module. Each single is built once per container and then shared by every definition that
 * asks for its type. The screens' view models use viewModel definitions, so they follow the
 * Android view model lifecycle instead. Each definition object resolves its own dependencies from
 * the scope only when an instance is created. Because of that, the order of the registrations
 * below does not matter.
 */
package at.orf.android.di

import android.content.SharedPreferences

import at.orf.android.alarm.repository.AlarmSettingsRepository
import at.orf.android.alarm.ui.AlarmViewModel
import at.orf.android.favorites.repository.FavoritesRepository
import at.orf.android.gdpr.GdprRepository
import at.orf.android.oe3.oewa.OewaTracker
import at.orf.android.ondemand.repository.BroadcastRepository
import at.orf.android.ondemand.repository.HighlightRepository
import at.orf.android.ondemand.ui.OnDemandViewModel
import at.orf.android.player.LiveRadioViewModel
import at.orf.android.player.PlayerViewModel
import at.orf.android.player.repository.ConfigRepository
import at.orf.android.player.repository.LiveRadioRepository
import at.orf.android.player.repository.PlayerRepository
import at.orf.android.player.ui.LiveViewModel
import at.orf.android.podcasts.repository.PodcastRepository
import at.orf.android.podcasts.ui.PodcastDetailViewModel
import at.orf.android.podcasts.ui.PodcastsViewModel
import at.orf.android.push.repositories.PushRepository
import at.orf.android.push.repositories.TokenIdentifierRepository
import at.orf.android.push.ui.LastPushTopicsViewModel
import at.orf.android.push.ui.PushViewModel
import at.orf.android.search.repository.SearchRepository
import at.orf.android.search.ui.SearchViewModel
import at.orf.android.service.common.MediaSessionConnection
import at.orf.android.settings.SettingsViewModel
import at.orf.android.settings.repository.SettingsRepository
import at.orf.android.sleeptimer.SleepTimerRepository
import at.orf.android.sleeptimer.SleepTimerViewModel
import at.orf.android.studio.StudioRepository
import at.orf.android.studio.StudioViewModel
import at.orf.android.traffic.repository.TrafficRepository
import at.orf.android.traffic.ui.TrafficViewModel
import at.orf.android.videonews.repository.VideoNewsRepository
import at.orf.android.videonews.ui.VideoNewsViewModel

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module

/**
 * Some definitions look up types that are not declared here, such as RabApi, PushApi, Application
 * and the String named pushApplicationName. The container must get these from other modules or
 * from the Android context.
 */
internal object AppModuleDeclaration : (Module) -> Unit {
    override fun invoke(module: Module) = with(module) {
        // singletons
        single<BroadcastRepository>(definition = BroadcastRepositoryDefinition)
        single<PlayerRepository>(definition = PlayerRepositoryDefinition)
        // PushRepository needs TokenIdentifierRepository, which is registered further down. This
        // works because it is resolved when PushRepository is first built, not at registration.
        single<PushRepository>(definition = PushRepositoryDefinition)
        single<HighlightRepository>(definition = HighlightRepositoryDefinition)
        single<TrafficRepository>(definition = TrafficRepositoryDefinition)
        single<SettingsRepository>(definition = SettingsRepositoryDefinition)
        single<SearchRepository>(definition = SearchRepositoryDefinition)
        single<PodcastRepository>(definition = PodcastRepositoryDefinition)
        single<AlarmSettingsRepository>(definition = AlarmSettingsRepositoryDefinition)
        single<SleepTimerRepository>(definition = SleepTimerRepositoryDefinition)
        single<TokenIdentifierRepository>(definition = TokenIdentifierRepositoryDefinition)
        single<FavoritesRepository>(definition = FavoritesRepositoryDefinition)
        single<StudioRepository>(definition = StudioRepositoryDefinition)
        // This is a single, so every PlayerViewModel is given the same connection.
        single<MediaSessionConnection>(definition = MediaSessionConnectionDefinition)
        // One preferences instance is shared by every repository and view model that takes
        // SharedPreferences.
        single<SharedPreferences>(definition = SharedPreferencesDefinition)
        single<GdprRepository>(definition = GdprRepositoryDefinition)
        single<VideoNewsRepository>(definition = VideoNewsRepositoryDefinition)
        single<LiveRadioRepository>(definition = LiveRadioRepositoryDefinition)
        single<OewaTracker>(definition = OewaTrackerDefinition)
        single<ConfigRepository>(definition = ConfigRepositoryDefinition)
        // viewmodels
        viewModel<LiveViewModel>(definition = LiveViewModelDefinition)
        viewModel<TrafficViewModel>(definition = TrafficViewModelDefinition)
        viewModel<LiveRadioViewModel>(definition = LiveRadioViewModelDefinition)
        viewModel<SettingsViewModel>(definition = SettingsViewModelDefinition)
        viewModel<SleepTimerViewModel>(definition = SleepTimerViewModelDefinition)
        viewModel<AlarmViewModel>(definition = AlarmViewModelDefinition)
        viewModel<SearchViewModel>(definition = SearchViewModelDefinition)
        // This view model gets the shared connection and preferences singles, not fresh copies.
        viewModel<PlayerViewModel>(definition = PlayerViewModelDefinition)
        viewModel<VideoNewsViewModel>(definition = VideoNewsViewModelDefinition)
        viewModel<PodcastsViewModel>(definition = PodcastsViewModelDefinition)
        viewModel<PushViewModel>(definition = PushViewModelDefinition)
        viewModel<LastPushTopicsViewModel>(definition = LastPushTopicsViewModelDefinition)
        viewModel<PodcastDetailViewModel>(definition = PodcastDetailViewModelDefinition)
        // The on-demand screen takes both the broadcast and the highlight repository, both
        // singles.
        viewModel<OnDemandViewModel>(definition = OnDemandViewModelDefinition)
        viewModel<StudioViewModel>(definition = StudioViewModelDefinition)
        // Makes the with block evaluate to Unit, not to the last registration call's result, so it
        // matches the (Module) -> Unit type.
        Unit
    }
}
