package at.orf.android.studio

private const val LIVE_CALL_TIMER_PERIOD = 30000L

private const val TIMER_THREAD = "STUDIO_TIMER_THREAD"
