/*
 * User preferences stored as JSON; auto-play is off by default.
 */
package at.orf.android.settings.models

data class Settings (
    var isAutoPlay: Boolean = false
)
