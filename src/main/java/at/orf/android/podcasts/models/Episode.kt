/*
 * A Parcelable podcast episode: its metadata plus mutable playback state (playing, paused, current
 * position), so it can be written to a Parcel.
 */
package at.orf.android.podcasts.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Episode(var podcastTitle: String?,
                   var imageUrl: String?,
                   val url: String?,
                   val title: String?,
                   val duration: String?,
                   var isPlaying: Boolean,
                   var isPaused: Boolean,
                   var currentPosition: Long)
    : Parcelable
