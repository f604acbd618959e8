/*
 * Pairs the broadcast data of a hit with its highlights; either may be null.
 */
package at.orf.android.search.models

class Hit(
    val data: BroadcastSearch?,
    val highlights: Highlights?
)
