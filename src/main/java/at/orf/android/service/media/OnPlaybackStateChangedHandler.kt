/*
 * Reacts to one playback state change, which is fixed at construction and run as a suspend
 * function. It first refreshes the notification and then branches on the state. Stopped and paused
 * cancel the metadata timer, and they also cancel the live call timer when the app is in the
 * background after a first play. A pause in live mode becomes a stop, and a pause in podcast mode
 * saves the episode position. Playing starts a periodic metadata check.
 */
package at.orf.android.service.media

import android.os.SystemClock
import android.support.v4.media.session.PlaybackStateCompat
import android.support.v4.media.session.PlaybackStateCompat.STATE_NONE
import android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED
import android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING
import android.support.v4.media.session.PlaybackStateCompat.STATE_STOPPED
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import timber.log.Timber

// Called when the state of the player has changed.
internal class OnPlaybackStateChangedHandler(
  private val playbackState: PlaybackStateCompat, private val callback: MusicService.MediaControllerCallback
) : suspend (CoroutineScope) -> Unit {

  // The service that owns the callback
  private val service: MusicService
    get() = callback.service

  override suspend fun invoke(scope: CoroutineScope) {
    callback.updateNotification(playbackState)
    Timber.d("PLAYBACK STATE CHANGED:: Playback state: ${playbackState.state}")
    when (playbackState.state) {
      STATE_STOPPED, STATE_NONE -> {
        Timber.d("PLAYBACK STATE CHANGED: None, stopped")
        // The live call timer is only cancelled in the background and once a STATE_PLAYING branch
        // has set initialPlayed.
        if (!service.appInForeground) {
          if (service.initialPlayed) {
            service.cancelLiveCallTimer()
          }
        }
        service.metadataTimer?.cancel()
      }

      STATE_PAUSED -> {
        Timber.d("PLAYBACK STATE CHANGED: None, paused")
        if (!service.appInForeground) {
          if (service.initialPlayed) {
            service.cancelLiveCallTimer()
          }
        }
        if (service.currentPlayerMode == PlayerMode.LIVE) {
          Timber.d("PLAYBACK STATE CHANGED: None, paused and LIVE -> STOP")
          service.mediaController.transportControls.stop()
        }
        if (service.currentPlayerMode == PlayerMode.PODCAST) {
          // While playing, the position is extrapolated from the last update
          service.podcastRepository.setCurrentEpisodePosition(
            service.mediaSession.controller.playbackState.let {
              // The position comes from the session's current state, not from the state passed in.
              if (it.state == STATE_PLAYING) {
                // For example, at position 10000 ms, last updated 2000 ms ago at speed 1.0, the
                // saved position is 12000 ms.
                val timeDelta = SystemClock.elapsedRealtime() - it.lastPositionUpdateTime
                (it.position + timeDelta * it.playbackSpeed).toLong()
              } else {
                it.position
              }
            }
          )
        }
        service.metadataTimer?.cancel()
      }

      STATE_PLAYING -> {
        service.initialPlayed = true
        service.metadataTimer?.cancel()
        // Cancelling the old timer first keeps repeated playing states from leaving two timers
        // running. The false argument makes the timer thread non-daemon.
        service.metadataTimer = Timer(TIMER_THREAD, false)
        service.metadataTimer!!.scheduleAtFixedRate(
          object : TimerTask() {
            override fun run() {
              service.checkCurrentMetadata()
            }
          },
          METADATA_TIMER_PERIOD,
          METADATA_TIMER_PERIOD
        )
        // Checks once right away, passing true, so the first check does not wait a full
        // METADATA_TIMER_PERIOD.
        service.checkCurrentMetadata(true)
      }

      else -> {
        Timber.d("PLAYBACK STATE CHANGED: EEELLLSSSEEEE")
      }
    }
  }
}
