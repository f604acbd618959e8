/*
 * Prepares an ExoPlayer for a media session's play-from-URI requests and passes custom commands to
 * a callback. A URI whose text contains "m3u8" gets an HLS source; any other URI gets a
 * progressive source. A fresh timeline listener then seeks an HLS EVENT playlist to its start once
 * for each preparation. The source is set, the player prepared and playWhenReady applied in that
 * order. The seek flag and the listener reference persist across calls, and each onPrepareFromUri
 * replaces both.
 */
package at.orf.android.service.media

import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.session.PlaybackStateCompat

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.hls.HlsManifest
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource

import timber.log.Timber

private const val TAG = "MediaSessionHelper"

class UampPlaybackPreparer(
    private val exoPlayer: ExoPlayer,
    private val dataSourceFactory: DataSource.Factory,
    private val preparerCallback: (String?, Bundle?) -> Unit
) : MediaSessionConnector.PlaybackPreparer {

    /**
     * True once the current source's EVENT playlist has been sought to 0. It is reset by each
     * onPrepareFromUri and whenever the timeline shows a non-EVENT playlist.
     */
    private var didSeekToStartLiveAudioOnDemand = false
    /**
     * Kept so the previous listener can be removed before a new one is added. Otherwise listeners
     * from earlier URIs would pile up and each would seek.
     */
    private var timelineListener: Player.Listener? = null
    override fun onCommand(
        player: Player,
        command: String,
        extras: Bundle?,
        cb: ResultReceiver?
    ) = true.also {
        // Always reports the command as handled; cb is never used, so no result is sent back.
        preparerCallback.invoke(command, extras)
    }

    override fun getSupportedPrepareActions(): Long =
        PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID or
                PlaybackStateCompat.ACTION_PREPARE_FROM_SEARCH or PlaybackStateCompat.ACTION_PLAY_FROM_URI or
                PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID or PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH

    override fun onPrepare(playWhenReady: Boolean) = Unit

    override fun onPrepareFromMediaId(mediaId: String, playWhenReady: Boolean, extras: Bundle?) = Unit

    override fun onPrepareFromSearch(query: String, playWhenReady: Boolean, extras: Bundle?) = Unit

    override fun onPrepareFromUri(uri: Uri, playWhenReady: Boolean, extras: Bundle?) {
        val playerMode = extras?.getSerializable(KEY_BUNDLE_CURRENT_PLAYER_MODE) as PlayerMode?
        val mediaSource: MediaSource = if (uri.toString().contains("m3u8")) {
            Timber.d("playUrl Live: $uri")
            HlsMediaSource.Factory(DefaultHttpDataSource.Factory().setUserAgent("android"))
                .createMediaSource(
                    MediaItem.fromUri(uri)
                )

        } else {
            Timber.d("playUrl onDemand: $uri")
            ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri))
        }

        Timber.d("StreamUrl: $uri")
        // Reset before the new listener is attached, so the new source gets exactly one seek.
        didSeekToStartLiveAudioOnDemand = false

        // Event playlists are seeked to their start once after preparing
        timelineListener?.let { exoPlayer.removeListener(it) }
        timelineListener = object : Player.Listener {

            override fun onTimelineChanged(timeline: Timeline, reason: Int) {
                // A progressive source has no manifest, so this is skipped for it. Timeline
                // updates repeat as a live or event playlist refreshes, which is why the flag
                // guards the seek.
                exoPlayer.currentManifest?.let { source ->
                    val hlsManifest = source as HlsManifest
                    when (hlsManifest.mediaPlaylist.playlistType) {
                        HlsMediaPlaylist.PLAYLIST_TYPE_VOD -> {
                            Timber.d("PLAYLIST type VOD")
                            didSeekToStartLiveAudioOnDemand = false
                        }
                        HlsMediaPlaylist.PLAYLIST_TYPE_EVENT -> {
                            Timber.d("playlist type EVENT")
                            if (!didSeekToStartLiveAudioOnDemand) {
                                Timber.d("playlist type seekTo 0")
                                // Jumps to position 0 of the current window, the oldest segment an
                                // EVENT playlist still lists.
                                exoPlayer.seekTo(0)
                                didSeekToStartLiveAudioOnDemand = true
                            }
                        }
                        else -> {
                            Timber.d("playlist type LIVE")
                            didSeekToStartLiveAudioOnDemand = false
                        }
                    }
                }
            }
        }
        // Added before setMediaSource and prepare, so the first timeline change of the new source
        // is seen.
        exoPlayer.addListener(timelineListener!!)

        exoPlayer.setMediaSource(mediaSource)
        exoPlayer.prepare()
        // Set after prepare; if true, playback starts once the player is ready.
        exoPlayer.playWhenReady = playWhenReady
    }
}
