/*
 * Holds podcast metadata and looks up feed URLs by kind; each lookup returns the first matching
 * feed's URL, or null if there is none.
 */
package at.orf.android.podcasts.models

/**
 * Podcast object
 */
data class Podcast(
    val title: String?,
    val text: String?,
    val info: String?,
    val image: Image?,
    val feeds: List<Feed>?
) {
    fun getXmlFeedUrl(): String? {
        return feeds?.filter { it.kind == "xml" }?.map { it.url }?.firstOrNull()
    }

    fun getSpotifyUrl(): String? {
        // Kind matching is exact and case-sensitive, unlike nothing else here.
        return feeds?.filter { it.kind == "Spotify" }?.map { it.url }?.firstOrNull()
    }
}
