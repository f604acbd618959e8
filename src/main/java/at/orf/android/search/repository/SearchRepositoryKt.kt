package at.orf.android.search.repository

private const val PODCAST_EPISODE_STORE = "PODCAST_EPISODE_STORE"
