/*
 * One search result set: both counts default to zero, and hits may be null.
 */
package at.orf.android.search.models

data class SearchResponse(
    val length: Int = 0,
    val total: Int = 0,
    val hits: List<Hit>?
)
