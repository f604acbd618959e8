package at.orf.android.player

private const val LIVE_OFFSET = 2 * 60 * 1000L // 2 mins
