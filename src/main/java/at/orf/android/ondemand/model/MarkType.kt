/*
 * Names the two mark type ids, "in" and "out".
 */
package at.orf.android.ondemand.model

enum class MarkType(val id: String) {
    MARK_IN("in"),
    MARK_OUT("out")
}
