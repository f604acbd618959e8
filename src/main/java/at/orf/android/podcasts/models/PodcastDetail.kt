package at.orf.android.podcasts.models

/**
 * Podcast detail object
 */
data class PodcastDetail(
    val title: String?,
    val text: String?,
    val info: String?,
    val image: Image?,
    val episodes: List<Episode>?
)
