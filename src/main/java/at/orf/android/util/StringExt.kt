/*
 * Turns an HTML string into plain text by parsing its markup.
 */
package at.orf.android.util

import androidx.core.text.HtmlCompat

fun String.stripHTML(): String = HtmlCompat.fromHtml(this, 0).toString()
