/*
 * Defines the Koin module for the app, plus provider functions that build a MediaSessionConnection
 * aimed at MusicService, the default SharedPreferences and an OewaTracker.
 */
package at.orf.android.di

import android.app.Application
import android.content.ComponentName
import android.content.SharedPreferences
import android.preference.PreferenceManager

import at.orf.android.oe3.oewa.OewaTracker
import at.orf.android.service.common.MediaSessionConnection
import at.orf.android.service.media.MusicService

import org.koin.core.module.Module
import org.koin.dsl.module

val appModule: Module = module(moduleDeclaration = AppModuleDeclaration)

/**
 * The ComponentName names MusicService inside this app's own package, so the connection is built
 * for that service class.
 */
fun provideMediaSessionConnection(app: Application): MediaSessionConnection =
    MediaSessionConnection(app, ComponentName(app, MusicService::class.java))

/**
 * Returns the app-wide default preferences file for the given Application.
 */
fun providePreferences(app: Application): SharedPreferences =
    PreferenceManager.getDefaultSharedPreferences(app)

fun provideOewaTracker(): OewaTracker = OewaTracker()
