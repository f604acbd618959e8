/*
 * Defines the string keys that identify each more-menu entry and the record describing one entry.
 */
package at.orf.android.more.models

import androidx.annotation.DrawableRes

const val TYPE_PODCASTS = "TYPE_PODCASTS"
const val TYPE_TRAFFIC = "TYPE_TRAFFIC"
const val TYPE_ALARM_CLOCK = "TYPE_ALARM_CLOCK"
const val TYPE_SLEEP_TIMER = "TYPE_SLEEP_TIMER"
const val TYPE_PUSH = "TYPE_PUSH"
const val TYPE_FAVORITES = "TYPE_FAVORITES"
const val TYPE_MESSAGE = "TYPE_MESSAGE"
const val TYPE_ABOUT = "TYPE_ABOUT"
const val TYPE_RATE_US = "TYPE_RATE_US"

/**
 * fullRow selects the full-width layout over a grid cell, and iconResId may be null for entries
 * shown without an icon.
 */
data class MoreMenuItem(
    val fullRow: Boolean,
    val type: String,
    val title: String,
    @DrawableRes val iconResId: Int?
)
