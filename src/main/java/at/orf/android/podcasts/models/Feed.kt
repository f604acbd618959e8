/*
 * Holds a feed's url and kind, either of which may be null.
 */
package at.orf.android.podcasts.models

data class Feed(val url: String?, val kind: String?)
