package at.orf.android.settings.repository

internal const val SETTINGS_STORE = "my_settings_autoplay"
