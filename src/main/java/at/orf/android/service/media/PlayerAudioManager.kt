/*
 * Keeps the system's audio focus in step with a MediaSessionCompat. The constructor builds one
 * focus request for media speech playback, with this object as its listener. register() asks for
 * focus and unregister() gives it back. onAudioFocusChange then drives the session's transport
 * controls when focus is lost or regained. The registered and audioFocusInterrupted flags are
 * shared by all three paths. A loss while playing or buffering sets audioFocusInterrupted, which
 * lets the next gain resume playback and lets unregister(false) keep the focus held meanwhile.
 */
package at.orf.android.service.media

import android.content.Context
import android.media.AudioManager
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat

import timber.log.Timber

@Suppress("DEPRECATION")
internal class PlayerAudioManager(val context: Context, var playerMode: PlayerMode, val mediaSession: MediaSessionCompat) :
    AudioManager.OnAudioFocusChangeListener {

    /**
     * True only after a request was granted. It makes a repeated register() a no-op and stops
     * unregister() from abandoning focus that was never held.
     */
    private var registered: Boolean = false
    internal var audioManager: AudioManager? = null
    private var focusRequest: AudioFocusRequestCompat? = null
    private var playbackAttributes: AudioAttributesCompat? = null
    /**
     * Set by each loss callback when the session was playing or buffering. The GAIN branch reads
     * it to decide whether to resume, and unregister(false) reads it to decide whether to keep
     * focus.
     */
    private var audioFocusInterrupted: Boolean = false

    init {
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?

        playbackAttributes = AudioAttributesCompat.Builder()
            .setUsage(AudioAttributesCompat.USAGE_MEDIA)
            .setContentType(AudioAttributesCompat.CONTENT_TYPE_SPEECH)
            .build()

        playbackAttributes?.let {
            // With willPauseWhenDucked false the system may lower the volume itself, so the
            // CAN_DUCK branch below only records state.
            focusRequest = AudioFocusRequestCompat.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(it)
                .setWillPauseWhenDucked(false)
                .setOnAudioFocusChangeListener(this)
                .build()
        }
    }

    fun register() {

        if (registered) {
            return
        }

        // Only a GRANTED result sets registered; any other result leaves it false, so a later
        // register() tries again. The !! assertions throw if the audio service or request is
        // missing.
        val focusRequestResult = AudioManagerCompat.requestAudioFocus(audioManager!!, focusRequest!!)
        if (focusRequestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

            registered = true
            Timber.d("Audio Focus REGISTERED")
        } else {
            Timber.d("Audio Focus COULDN'T REGISTER")
        }
    }

    /**
     * With force true (the default) focus is always abandoned. With force false it is kept while a
     * loss has flagged an interruption, so the later GAIN callback can still arrive and resume
     * playback.
     */
    fun unregister(force: Boolean = true) {

        if (!registered || audioManager == null || focusRequest == null) {
            return
        } else if (force || !audioFocusInterrupted) {
            // Cleared before abandoning, so a later register() sends a fresh request.
            registered = false

            Timber.d("Audio Focus UNREGISTERED")
            AudioManagerCompat.abandonAudioFocusRequest(audioManager!!, focusRequest!!)
        } else {
            return
        }
    }

    override fun onAudioFocusChange(focusState: Int) {
        when (focusState) {
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                Timber.d("Audio Focus transient loss - can duck")
                // A duckable loss sends no transport command; it only notes whether playback was
                // active.
                val playbackState = mediaSession.controller.playbackState
                audioFocusInterrupted =
                    playbackState.state == PlaybackStateCompat.STATE_PLAYING
                            || playbackState.state == PlaybackStateCompat.STATE_BUFFERING
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                Timber.d("Audio Focus transient loss - cannot duck")
                val playbackState = mediaSession.controller.playbackState
                audioFocusInterrupted =
                    playbackState.state == PlaybackStateCompat.STATE_PLAYING
                            || playbackState.state == PlaybackStateCompat.STATE_BUFFERING

                // If the session was already paused or stopped the flag stays false, so a later
                // gain will not start playback on its own.
                if (audioFocusInterrupted) {
                    // LIVE playback is stopped, while on-demand and podcast playback is paused.
                    if (playerMode == PlayerMode.LIVE) {
                        Timber.d("Audio Focus transient loss - cannot duck STOP")
                        mediaSession.controller.transportControls.stop()
                    } else {
                        Timber.d("Audio Focus transient loss - cannot duck PAUSE")
                        mediaSession.controller.transportControls.pause()
                    }
                }
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                Timber.d("Audio Focus lost")
                val playbackState = mediaSession.controller.playbackState
                audioFocusInterrupted =
                    playbackState.state == PlaybackStateCompat.STATE_PLAYING
                            || playbackState.state == PlaybackStateCompat.STATE_BUFFERING

                // A permanent loss stops playback and abandons focus with force, so register()
                // must be called again before focus is held.
                if (audioFocusInterrupted) {
                    mediaSession.controller.transportControls.stop()
                    unregister()
                }
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                // Resumes only if a loss flagged an interruption and the session is not already
                // playing. For LIVE the context must be a MusicService, or the cast throws.
                if (audioFocusInterrupted && mediaSession.controller.playbackState.state != PlaybackStateCompat.STATE_PLAYING) {
                    if (playerMode == PlayerMode.LIVE) {
                        (context as MusicService).startLiveStream()
                    } else {
                        mediaSession.controller.transportControls.play()
                    }
                }
                // Cleared on every gain, whether or not playback was resumed.
                audioFocusInterrupted = false
            }
        }
    }
}
