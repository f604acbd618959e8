package at.orf.android.podcasts.models

/**
 * Only height and width are non-null; the text fields may be null.
 */
data class Image(val alttext: String?, val copyright: String?, val src: String?, val height: Int, val width: Int)
