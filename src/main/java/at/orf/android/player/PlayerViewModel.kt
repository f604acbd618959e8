/*
 * Turns UI actions into playback commands on a MediaSessionConnection and republishes the
 * connection's playback state for the UI. An observer registered in init copies every playback
 * state change into playerState, and onCleared removes it again, so those two must stay paired.
 * playPauseButtonPressed reads the current state and player mode to choose between stop, pause,
 * play or starting playback afresh. The other play, seek and skip methods forward straight to
 * matching send commands. A counter kept in SharedPreferences limits how often the music dialog
 * appears.
 */
package at.orf.android.player

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.support.v4.media.session.PlaybackStateCompat

import androidx.annotation.StringRes
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

import at.orf.android.R
import at.orf.android.ondemand.model.BroadcastItem
import at.orf.android.podcasts.models.Episode
import at.orf.android.service.common.EMPTY_PLAYBACK_STATE
import at.orf.android.service.common.MediaSessionConnection
import at.orf.android.service.media.PlayerMode

import org.joda.time.DateTime

import timber.log.Timber

/**
 * Preference key for the number of music dialogs shown so far.
 */
private const val KEY_MUSIK_POPUP_COUNTER = "KEY_MUSIK_POPUP_COUNTER"

/**
 * Exposes the necessary information needed by the UI to:
 *      1. know what the most recent playing/paused metadata is.
 *      2. know if the player is "playing" or "paused".
 *
 */
class PlayerViewModel(
    private val mediaSessionConnection: MediaSessionConnection,
    private val sharedPreferences: SharedPreferences
) : ViewModel() {

    /**
     * Filled only by playbackStateObserver through postValue, so it can lag one main-thread turn
     * behind the connection and never receives null from it.
     */
    val playerState = MutableLiveData<PlaybackStateCompat>()

    private val playbackStateObserver = Observer<PlaybackStateCompat>{
        val newPlaybackState = it ?: EMPTY_PLAYBACK_STATE
        playerState.postValue(newPlaybackState)
    }

    var nowPlaying = mediaSessionConnection.nowPlaying

    val currentSong = mediaSessionConnection.currentSong

    val currentPlayerMode = mediaSessionConnection.currentPlayerMode

    val currentPlayerTime = mediaSessionConnection.currentPlayerTime

    init {
        // observeForever has no lifecycle owner, so the observer stays registered until onCleared
        // removes it.
        mediaSessionConnection.playbackState.observeForever(playbackStateObserver)
    }

    override fun onCleared() {
        // Remove the permanent observers from the MediaSessionConnection.
        mediaSessionConnection.playbackState.removeObserver(playbackStateObserver)
    }

    /**
     * Buffering or playing: LIVE stops, while ON_DEMAND and PODCAST pause. Paused: plays if play
     * is allowed. Any other state, including null, starts afresh by mode, and an unknown mode
     * falls back to the live stream.
     */
    fun playPauseButtonPressed() {
        val transportControls = mediaSessionConnection.transportControls
        val pbState = mediaSessionConnection.playbackState.value

        if (pbState != null && (
                pbState?.state == PlaybackStateCompat.STATE_BUFFERING ||
                        pbState?.state == PlaybackStateCompat.STATE_PLAYING ||
                        pbState?.state == PlaybackStateCompat.STATE_PAUSED
                )) {
            // Re-reads the state and does nothing if it became null after the check above.
            val newPbState = mediaSessionConnection.playbackState.value ?: return
            if (newPbState.state == PlaybackStateCompat.STATE_BUFFERING ||
                newPbState.state == PlaybackStateCompat.STATE_PLAYING) {
                // A null mode here sends nothing, unlike the fresh-start branch, which defaults to
                // live.
                val playerMode = mediaSessionConnection.currentPlayerMode.value
                if(playerMode != null) {
                    when (playerMode) {
                        PlayerMode.LIVE -> {
                            transportControls.stop()
                        }
                        PlayerMode.ON_DEMAND -> {
                            transportControls.pause()
                        }
                        PlayerMode.PODCAST -> {
                            transportControls.pause()
                        }
                    }
                }
            } else {
                // Play is enabled either directly or via play/pause while paused.
                if ((newPbState.actions and PlaybackStateCompat.ACTION_PLAY != 0L) ||
                    ((newPbState.actions and PlaybackStateCompat.ACTION_PLAY_PAUSE != 0L) &&
                            newPbState.state == PlaybackStateCompat.STATE_PAUSED)) {
                    // Example: paused with ACTION_PLAY_PAUSE but without ACTION_PLAY still reaches
                    // play, because the state is STATE_PAUSED.
                    transportControls.play()
                } else {
                    Timber.e("Playable item clicked but neither play nor pause are enabled!")
                }
            }

        } else {
            val playerMode = mediaSessionConnection.currentPlayerMode.value
            if(playerMode != null) {
                when (playerMode) {
                    PlayerMode.LIVE -> {
                        playLiveStream()
                    }
                    PlayerMode.ON_DEMAND -> {
                        restartOnDemand()
                    }
                    PlayerMode.PODCAST -> {
                        // Podcasts restart by seeking to DateTime(0), not by a play-from-start
                        // command.
                        seekTo(DateTime(0))
                    }
                }
            } else {
                playLiveStream()
            }
        }
    }

    fun playLiveStream() {
        mediaSessionConnection.sendPlayLiveCommand()
    }

    fun restartOnDemand() {
        mediaSessionConnection.sendRestartOnDemandCommand()
    }

    fun playOnDemandStream(programKey: String, broadcastDay: Int) {
        mediaSessionConnection.sendPlayOnDemandCommand(programKey, broadcastDay)
    }

    fun playOnDemandStream(programKey: String, broadcastDay: Int, itemId: Int) {
        mediaSessionConnection.sendPlayOnDemandCommand(programKey, broadcastDay, itemId)
    }

    fun playItem(item: BroadcastItem) {
        mediaSessionConnection.sendPlayItemCommand(item)
    }

    fun seekTo(time: DateTime) {
        mediaSessionConnection.sendSeekToCommand(time)
    }

    fun playFromStart() {
        mediaSessionConnection.sendPlayFromStartCommand()
    }

    fun rewind(seconds: Int) {
        mediaSessionConnection.sendRewindCommand(seconds)
    }

    fun forward(seconds: Int) {
        mediaSessionConnection.sendForwardCommand(seconds)
    }

    fun playPodcastEpisode(episode: Episode, offset: Long = 0) {
        mediaSessionConnection.sendPlayPodcastEpisodeCommand(episode, offset)
    }

    fun toggleAppInForeground(inForeground: Boolean) {
        mediaSessionConnection.sendToggleAppInForeground(inForeground)
    }

    private fun getMusicPopupCount() : Int {
        return sharedPreferences.getInt(KEY_MUSIK_POPUP_COUNTER, 0)
    }

    private fun setMusicPopupCount(x: Int) {
        sharedPreferences.edit().putInt(KEY_MUSIK_POPUP_COUNTER, x).apply()
    }

    /**
     * Shows when showAlways is set or fewer than 5 dialogs were shown, and each shown dialog,
     * forced ones included, raises the counter. Example: a stored 4 shows and stores 5, after
     * which only showAlways calls display it.
     */
    fun showMusicPopup(context: Context, showAlways: Boolean, @StringRes id: Int) {
        var counter = getMusicPopupCount()
        if (showAlways || counter < 5) {
            val alertdialogbuilder: AlertDialog.Builder = AlertDialog.Builder(context)
            // The positive button has a null listener, so it only dismisses the dialog.
            alertdialogbuilder.setTitle(R.string.music_popup_title).setMessage(id).setPositiveButton(R.string.ok, null)
            val dialog = alertdialogbuilder.create()
            dialog.show()
            counter += 1
            setMusicPopupCount(counter)
        }
    }

}
