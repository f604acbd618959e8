/*
 * Binds to the media service at construction and mirrors the session into LiveData: playback
 * state, metadata, and the current song, player mode and player time sent as session events. The
 * controller exists only after the browser's connection callback runs. Until then every command is
 * skipped, and sendCommand returns false. Each public send method packs its arguments into a
 * Bundle under the shared KEY_ constants and sends it as a custom command.
 */
package at.orf.android.service.common

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.os.bundleOf
import androidx.lifecycle.MutableLiveData

import at.orf.android.models.CurrentSong
import at.orf.android.ondemand.model.BroadcastItem
import at.orf.android.podcasts.models.Episode
import at.orf.android.service.media.APP_IN_FOREGROUND
import at.orf.android.service.media.CURRENT_PLAYER_MODE
import at.orf.android.service.media.CURRENT_PLAYER_TIME
import at.orf.android.service.media.CURRENT_SONG
import at.orf.android.service.media.KEY_APP_IN_FOREGROUND
import at.orf.android.service.media.KEY_BROADCAST_DAY
import at.orf.android.service.media.KEY_BUNDLE_CURRENT_PLAYER_MODE
import at.orf.android.service.media.KEY_BUNDLE_CURRENT_PLAYER_TIME
import at.orf.android.service.media.KEY_BUNDLE_CURRENT_SONG
import at.orf.android.service.media.KEY_EPISODE
import at.orf.android.service.media.KEY_EPISODE_OFFSET
import at.orf.android.service.media.KEY_ITEM_ID
import at.orf.android.service.media.KEY_PROGRAM_KEY
import at.orf.android.service.media.KEY_SEEK_TIME
import at.orf.android.service.media.KEY_SEEK_TO
import at.orf.android.service.media.LOAD_BROADCAST
import at.orf.android.service.media.PLAY_FROM_START
import at.orf.android.service.media.PLAY_LIVE_STREAM
import at.orf.android.service.media.PLAY_PODCAST_EPISODE
import at.orf.android.service.media.PlayerMode
import at.orf.android.service.media.RESTART_ON_DEMAND
import at.orf.android.service.media.SEEK_FORWARD
import at.orf.android.service.media.SEEK_REWIND
import at.orf.android.service.media.SEEK_TO

import org.joda.time.DateTime

/**
 * Connects to the [at.orf.android.service.media.MusicService] with a [MediaBrowserCompat]
 * and exposes the session's state and the custom commands the service handles.
 */
class MediaSessionConnection(context: Context, serviceComponent: ComponentName) {

    /**
     * Starts with EMPTY_PLAYBACK_STATE so observers get a non-null state. Because it is posted,
     * the value appears only once the main thread runs the post.
     */
    val playbackState = MutableLiveData<PlaybackStateCompat>()
        .apply { postValue(EMPTY_PLAYBACK_STATE) }
    /**
     * Updated on every metadata change and may be posted as null.
     */
    val nowPlaying = MutableLiveData<MediaMetadataCompat>()
    val currentSong = MutableLiveData<CurrentSong>()
    val currentPlayerMode = MutableLiveData<PlayerMode>()
    val currentPlayerTime = MutableLiveData<DateTime>()

    /**
     * Reading this before onConnected throws, because mediaController is still uninitialized.
     */
    val transportControls: MediaControllerCompat.TransportControls
        get() = mediaController.transportControls

    /**
     * This must be declared before mediaBrowser: properties initialize in order, and the browser's
     * initializer passes this callback in.
     */
    private val mediaBrowserConnectionCallback = MediaBrowserConnectionCallback(context)
    /**
     * connect() starts binding as soon as the object is built; the result arrives later through
     * onConnected.
     */
    private val mediaBrowser = MediaBrowserCompat(
        context,
        serviceComponent,
        mediaBrowserConnectionCallback, null
    ).apply { connect() }
    /**
     * Assigned in onConnected only; sendCommand checks isConnected before touching it.
     */
    private lateinit var mediaController: MediaControllerCompat

    fun sendPlayLiveCommand() = sendCommand(PLAY_LIVE_STREAM, null)

    fun sendRestartOnDemandCommand() = sendCommand(RESTART_ON_DEMAND, null)

    /**
     * With the default itemId of 0 the broadcast is loaded without a specific item.
     */
    fun sendPlayOnDemandCommand(programKey: String, broadcastDay: Int, itemId: Int = 0) =
        sendCommand(LOAD_BROADCAST, bundleOf(KEY_PROGRAM_KEY to programKey, KEY_BROADCAST_DAY to broadcastDay, KEY_ITEM_ID to itemId))

    /**
     * Uses the same SEEK_TO command as sendSeekToCommand, but sends the item's start time together
     * with its id.
     */
    fun sendPlayItemCommand(item: BroadcastItem) =
        sendCommand(SEEK_TO, bundleOf(KEY_SEEK_TO to item.startISO, KEY_ITEM_ID to item.id))

    fun sendSeekToCommand(time: DateTime) = sendCommand(SEEK_TO, bundleOf(KEY_SEEK_TO to time))

    fun sendPlayFromStartCommand() = sendCommand(PLAY_FROM_START, null)

    /**
     * The seconds are sent unchanged in the bundle; how they are applied is decided by the service
     * that receives them.
     */
    fun sendRewindCommand(seconds: Int) = sendCommand(SEEK_REWIND, bundleOf(KEY_SEEK_TIME to seconds))

    fun sendForwardCommand(seconds: Int) = sendCommand(SEEK_FORWARD, bundleOf(KEY_SEEK_TIME to seconds))

    fun sendPlayPodcastEpisodeCommand(episode: Episode, offset: Long) =
        sendCommand(PLAY_PODCAST_EPISODE, bundleOf(KEY_EPISODE to episode, KEY_EPISODE_OFFSET to offset))

    fun sendToggleAppInForeground(inForeground: Boolean) =
        sendCommand(APP_IN_FOREGROUND, bundleOf(KEY_APP_IN_FOREGROUND to inForeground))

    /**
     * Commands sent while disconnected are dropped, not queued. The Boolean result is the only
     * sign of this.
     */
    private fun sendCommand(command: String, parameters: Bundle?) =
        if (mediaBrowser.isConnected) {
            mediaController.sendCommand(command, parameters, null)
            true
        } else {
            false
        }

    private inner class MediaBrowserConnectionCallback(private val context: Context) :
        MediaBrowserCompat.ConnectionCallback() {
        /**
         * Invoked after [MediaBrowserCompat.connect] when the request has successfully
         * completed.
         */
        override fun onConnected() {
            // Get a MediaController for the MediaSession.
            mediaController = MediaControllerCompat(context, mediaBrowser.sessionToken).apply {
                // Registering here routes every later session change into the LiveData fields
                // above.
                registerCallback(MediaControllerCallback())
            }
        }
    }

    private inner class MediaControllerCallback : MediaControllerCompat.Callback() {

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            // A null state is stored as the empty state, so observers never receive null from this
            // path.
            playbackState.postValue(state ?: EMPTY_PLAYBACK_STATE)
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            nowPlaying.postValue(metadata)
        }

        override fun onSessionEvent(event: String?, extras: Bundle?) {
            when (event) {
                // Missing extras post null. Event names not listed here are ignored.
                CURRENT_SONG -> currentSong.postValue(extras?.getParcelable(KEY_BUNDLE_CURRENT_SONG))
                // The cast accepts null, so a missing mode is posted as null instead of throwing.
                CURRENT_PLAYER_MODE -> currentPlayerMode.postValue(extras?.getSerializable(KEY_BUNDLE_CURRENT_PLAYER_MODE) as PlayerMode?)
                CURRENT_PLAYER_TIME -> currentPlayerTime.postValue(extras?.getSerializable(KEY_BUNDLE_CURRENT_PLAYER_TIME) as DateTime?)
            }
        }
    }
}

/**
 * STATE_NONE at position 0 with speed 0. It serves both as the initial state and as the state used
 * when the session reports null.
 */
@Suppress("PropertyName")
val EMPTY_PLAYBACK_STATE: PlaybackStateCompat = PlaybackStateCompat.Builder()
    .setState(PlaybackStateCompat.STATE_NONE, 0, 0f)
    .build()
