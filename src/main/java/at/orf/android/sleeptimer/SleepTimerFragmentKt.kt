package at.orf.android.sleeptimer

internal const val TIMER_THREAD = "COUNTDOWN_TIMER_THREAD"
