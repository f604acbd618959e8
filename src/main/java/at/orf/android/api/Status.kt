/*
 * Load state that each Resource carries, set by its factory methods.
 */
package at.orf.android.api

enum class Status {
    LOADING,
    SUCCESS,
    ERROR
}
