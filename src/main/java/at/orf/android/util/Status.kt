/*
 * The three load states that NetworkState wraps.
 */
package at.orf.android.util

enum class Status {
    RUNNING,
    SUCCESS,
    FAILED
}
