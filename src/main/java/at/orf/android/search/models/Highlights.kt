/*
 * Lists of highlighted title and description fragments for a hit; either list may be null.
 */
package at.orf.android.search.models

class Highlights(
    val title: List<String>?,
    val description: List<String>?
)
