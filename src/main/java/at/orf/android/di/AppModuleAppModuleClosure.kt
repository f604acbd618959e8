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

internal object AppModuleAppModuleClosure : (Module) -> Unit {
    override fun invoke(module: Module) = with(module) {
        // singletons
        single<BroadcastRepository>(definition = AppModuleAppModuleClosure1x1)
        single<PlayerRepository>(definition = AppModuleAppModuleClosure1x2)
        single<PushRepository>(definition = AppModuleAppModuleClosure1x3)
        single<HighlightRepository>(definition = AppModuleAppModuleClosure1x4)
        single<TrafficRepository>(definition = AppModuleAppModuleClosure1x5)
        single<SettingsRepository>(definition = AppModuleAppModuleClosure1x6)
        single<SearchRepository>(definition = AppModuleAppModuleClosure1x7)
        single<PodcastRepository>(definition = AppModuleAppModuleClosure1x8)
        single<AlarmSettingsRepository>(definition = AppModuleAppModuleClosure1x9)
        single<SleepTimerRepository>(definition = AppModuleAppModuleClosure1x10)
        single<TokenIdentifierRepository>(definition = AppModuleAppModuleClosure1x11)
        single<FavoritesRepository>(definition = AppModuleAppModuleClosure1x12)
        single<StudioRepository>(definition = AppModuleAppModuleClosure1x13)
        single<MediaSessionConnection>(definition = AppModuleAppModuleClosure1x14)
        single<SharedPreferences>(definition = AppModuleAppModuleClosure1x15)
        single<GdprRepository>(definition = AppModuleAppModuleClosure1x16)
        single<VideoNewsRepository>(definition = AppModuleAppModuleClosure1x17)
        single<LiveRadioRepository>(definition = AppModuleAppModuleClosure1x18)
        single<OewaTracker>(definition = AppModuleAppModuleClosure1x19)
        single<ConfigRepository>(definition = AppModuleAppModuleClosure1x20)
        // viewmodels
        viewModel<LiveViewModel>(definition = AppModuleAppModuleClosure1x21)
        viewModel<TrafficViewModel>(definition = AppModuleAppModuleClosure1x22)
        viewModel<LiveRadioViewModel>(definition = AppModuleAppModuleClosure1x23)
        viewModel<SettingsViewModel>(definition = AppModuleAppModuleClosure1x24)
        viewModel<SleepTimerViewModel>(definition = AppModuleAppModuleClosure1x25)
        viewModel<AlarmViewModel>(definition = AppModuleAppModuleClosure1x26)
        viewModel<SearchViewModel>(definition = AppModuleAppModuleClosure1x27)
        viewModel<PlayerViewModel>(definition = AppModuleAppModuleClosure1x28)
        viewModel<VideoNewsViewModel>(definition = AppModuleAppModuleClosure1x29)
        viewModel<PodcastsViewModel>(definition = AppModuleAppModuleClosure1x30)
        viewModel<PushViewModel>(definition = AppModuleAppModuleClosure1x31)
        viewModel<LastPushTopicsViewModel>(definition = AppModuleAppModuleClosure1x32)
        viewModel<PodcastDetailViewModel>(definition = AppModuleAppModuleClosure1x33)
        viewModel<OnDemandViewModel>(definition = AppModuleAppModuleClosure1x34)
        viewModel<StudioViewModel>(definition = AppModuleAppModuleClosure1x35)
        Unit
    }
}
