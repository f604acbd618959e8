/*
 * String helpers for case-insensitive matching, URL encoding and Uri conversion, each accepting a
 * null receiver.
 */
package at.orf.android.service.media.extensions

import android.net.Uri
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.charset.Charset

fun String?.containsCaseInsensitive(other: String?): Boolean{
    return when {
        // Two nulls count as a match, and one null never does.
        this == null && other == null ->  true
        this == null || other == null -> false
        else -> this.toLowerCase().contains(other.toLowerCase())
    }
}

val String?.urlEncoded: String
    @Throws(UnsupportedEncodingException::class)
    get() {
    return if (Charset.isSupported("UTF-8")) {
        // A null receiver is encoded as an empty string.
        URLEncoder.encode(this ?: "", "UTF-8")
    } else {
        @Suppress("DEPRECATION")
        URLEncoder.encode(this ?: "")
    }
}

fun String?.toUri(): Uri {
    // Null maps to Uri.EMPTY rather than to null.
    return this?.let { Uri.parse(it) } ?: Uri.EMPTY
}
