/*
 * Compound play/pause control that inflates its own layout and switches between a play image, a
 * pause or stop image and a progress spinner. Playback state picks which of the three views is
 * visible. Player mode picks which image the pause view shows. The two update calls touch
 * different properties, so they can be made in either order.
 */
package at.orf.android.player.ui

import android.content.Context
import android.support.v4.media.session.PlaybackStateCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar

import at.orf.android.R
import at.orf.android.service.media.PlayerMode

class PlayPauseButton(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    init {
        // Attaching to this FrameLayout makes the three child views its descendants, which every
        // findViewById lookup below relies on.
        LayoutInflater.from(context).inflate(R.layout.button_playpause, this, true)
    }

    fun updatePlayerState(playerStateCompat: PlaybackStateCompat) {
        // Branches are checked top to bottom, so buffering always shows the spinner, STATE_PLAYING
        // shows the pause view, and every other state shows play.
        when {
            playerStateCompat.state == PlaybackStateCompat.STATE_BUFFERING -> loading()
            playerStateCompat.state == PlaybackStateCompat.STATE_BUFFERING
                    || playerStateCompat.state == PlaybackStateCompat.STATE_PLAYING -> playing()
            else -> stopped()
        }
    }

    /**
     * Only the image changes here; whether the view is visible is still decided by
     * updatePlayerState.
     */
    fun updatePlayerMode(playerMode: PlayerMode) {
        when (playerMode) {
            PlayerMode.LIVE -> findViewById<ImageView>(R.id.btnPause).setImageResource(R.drawable.exo_icon_stop)
            PlayerMode.PODCAST, PlayerMode.ON_DEMAND -> findViewById<ImageView>(R.id.btnPause).setImageResource(R.drawable.exo_icon_pause)
        }
    }

    /**
     * Each of these three helpers sets all three views, so exactly one is visible; INVISIBLE keeps
     * the layout space, so the control keeps its size.
     */
    private fun playing() {
        findViewById<ImageView>(R.id.btnPlay).visibility = INVISIBLE
        findViewById<ImageView>(R.id.btnPause).visibility = VISIBLE
        findViewById<ProgressBar>(R.id.progressBar).visibility = INVISIBLE
    }

    private fun loading() {
        findViewById<ImageView>(R.id.btnPlay).visibility = INVISIBLE
        findViewById<ImageView>(R.id.btnPause).visibility = INVISIBLE
        findViewById<ProgressBar>(R.id.progressBar).visibility = VISIBLE
    }

    private fun stopped() {
        findViewById<ImageView>(R.id.btnPlay).visibility = VISIBLE
        findViewById<ImageView>(R.id.btnPause).visibility = INVISIBLE
        findViewById<ProgressBar>(R.id.progressBar).visibility = INVISIBLE
    }
}
