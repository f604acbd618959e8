/*
 * Shows a compact player strip that mirrors playback from two view models and forwards taps to
 * them. In onViewCreated, the fragment fetches PlayerViewModel and LiveRadioViewModel, wires the
 * click handlers and subscribes to their LiveData. Each observer is bound to viewLifecycleOwner,
 * so updates stop once the view is destroyed. The live radio timer runs only while the fragment is
 * resumed: it starts in onResume and is cancelled in onPause.
 */
package at.orf.android.player

import android.os.Bundle
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController

import at.orf.android.R
import at.orf.android.api.Status
import at.orf.android.oe3.oewa.OewaPath
import at.orf.android.oe3.oewa.OewaTracker
import at.orf.android.player.ui.PlayPauseButton
import at.orf.android.service.media.KEY_BUNDLE_CURRENT_SONG
import at.orf.android.service.media.PlayerMode

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.getViewModel

import timber.log.Timber

class MiniPlayerFragment : Fragment() {

    /**
     * Assigned in onViewCreated; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var viewModel: PlayerViewModel
    lateinit var liveRadioViewModel: LiveRadioViewModel

    /**
     * Resolved lazily by Koin on first use, which is the first tracked button tap.
     */
    private val oewaTracker: OewaTracker by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_mini_player, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Depends on onViewCreated having already assigned liveRadioViewModel, which the fragment
        // lifecycle guarantees before onResume.
        liveRadioViewModel.startTimer()
    }

    override fun onPause() {
        super.onPause()
        // Stops the timer whenever the fragment leaves the resumed state, so it never runs in the
        // background.
        liveRadioViewModel.cancelTimer()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both view models must be assigned before the observe calls below and before onResume
        // touches liveRadioViewModel.
        viewModel = getViewModel<PlayerViewModel>()
        liveRadioViewModel = getViewModel<LiveRadioViewModel>()

        initClickListener()

        observePlayerState()
        observePlayerMode()
        observeCurrentSong()
        observeCurrentPlayerTime()
        observeLiveRadioInfo()

        // Logs whatever nowPlaying holds at this moment, which may still be null.
        Timber.d(
                "PlayerFragment CurrentBroadcast: " +
                        viewModel.nowPlaying.value?.getString(KEY_BUNDLE_CURRENT_SONG)
        )
    }

    private fun initClickListener() {
        // A tap anywhere on the strip that no child button handles opens the full live screen.
        requireView().findViewById<ConstraintLayout>(R.id.mini_player_root)
            .setOnClickListener {
                findNavController().navigate(R.id.live_dest)
            }

        (requireView().findViewById<PlayPauseButton>(R.id.play_button))
                .setOnClickListener {
                    // Each tap sends the tracking event first and then performs the player action.
                    oewaTracker.trackCategory(
                        OewaPath.Builder()
                            .category(OewaPath.Categories.playerBar())
                            .action(OewaPath.Actions.playPause())
                            .build()
                    )
                    viewModel.playPauseButtonPressed()
                }

        (requireView().findViewById<Button>(R.id.mp_live_button))
            .setOnClickListener {
                oewaTracker.trackCategory(
                    OewaPath.Builder()
                            .category(OewaPath.Categories.playerBar())
                            .action(OewaPath.Actions.live())
                            .build()
                )
                // This button is only visible outside LIVE mode, as set in observePlayerMode.
                viewModel.playLiveStream()
            }
    }

    private fun observePlayerState() {
        viewModel.playerState.observe(
            viewLifecycleOwner,
            Observer<PlaybackStateCompat> {
                // Null emissions are ignored, so the button keeps its last state.
                it?.let {
                    Timber.d(
                            "PlayerFragment playerState: " + when (it.state) {
                                PlaybackStateCompat.STATE_PLAYING -> "STATE_PLAYING"
                                PlaybackStateCompat.STATE_PAUSED -> "STATE_PAUSED"
                                PlaybackStateCompat.STATE_STOPPED -> "STATE_STOPPED"
                                PlaybackStateCompat.STATE_ERROR -> "STATE_ERROR"
                                PlaybackStateCompat.STATE_BUFFERING -> "STATE_BUFFERING"
                                PlaybackStateCompat.STATE_FAST_FORWARDING -> "STATE_FAST_FORWARDING"
                                PlaybackStateCompat.STATE_NONE -> "STATE_NONE"
                                PlaybackStateCompat.STATE_REWINDING -> "STATE_REWINDING"
                                else -> "UNKNOWN_STATE"
                            }
                    )

                    requireView().findViewById<PlayPauseButton>(R.id.play_button)
                            .updatePlayerState(it)
                }
            }
        )
    }

    private fun observePlayerMode() {
        viewModel.currentPlayerMode.observe(
            viewLifecycleOwner,
            Observer {
                it?.let {
                    requireView().findViewById<PlayPauseButton>(R.id.play_button)
                            .updatePlayerMode(it)

                    // LIVE hides the live button and shows the live label. ON_DEMAND and PODCAST
                    // do the reverse, using INVISIBLE so the label still reserves its space.
                    when ( it ) {
                        PlayerMode.LIVE -> {
                            requireView().findViewById<Button>(R.id.mp_live_button).visibility =
                                View.GONE
                            requireView().findViewById<TextView>(R.id.mp_title_live).visibility =
                                View.VISIBLE
                        }
                        PlayerMode.ON_DEMAND, PlayerMode.PODCAST -> {
                            requireView().findViewById<Button>(R.id.mp_live_button).visibility =
                                View.VISIBLE
                            requireView().findViewById<TextView>(R.id.mp_title_live).visibility =
                                View.INVISIBLE
                        }
                    }
                }
            }
        )
    }

    private fun observeCurrentSong() {
        viewModel.currentSong.observe(
            viewLifecycleOwner,
            Observer {
                val broadcast =  it?.broadcast
                // A null broadcast or an empty title hides the broadcast line entirely.
                if ( !broadcast?.title.isNullOrEmpty() ) {
                    var titleText = broadcast?.title
                    // The mode is read when the song arrives, so a later mode change alone does
                    // not rebuild this text.
                    when ( viewModel.currentPlayerMode.value) {
                        PlayerMode.ON_DEMAND -> {
                            // broadcastDay is encoded as yyyyMMdd, 0 when unknown
                            val formatter = DateTimeFormat.forPattern("yyyyMMdd")
                            // For example, broadcastDay 20190315 with title "Morning Show" becomes
                            // "Morning Show • 15.03.".
                            val broadcastDay = broadcast?.broadcastDay.toString()
                            if( broadcastDay != "0" ) {
                                titleText += " \u2022 ${formatter.parseDateTime(broadcastDay).toString("dd.MM.")}"
                            }
                        }
                        PlayerMode.LIVE -> {
                            // In live mode the title ends with a bare bullet separator.
                            titleText += " \u2022 "
                        }
                        else -> {}
                    }

                    requireView().findViewById<TextView>(R.id.mp_broadcast_title).text =
                        titleText
                    requireView().findViewById<TextView>(R.id.mp_broadcast_title).visibility =
                        View.VISIBLE
                } else {
                    requireView().findViewById<TextView>(R.id.mp_broadcast_title).visibility = View.GONE
                }


                // A null or empty interpreter collapses the view instead of showing a blank line.
                if( it?.interpreter.isNullOrEmpty() ) {
                    requireView().findViewById<TextView>(R.id.interpret).visibility = View.GONE
                } else {
                    requireView().findViewById<TextView>(R.id.interpret).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.interpret).text = it?.interpreter
                }

                // Always assigned, so a null title clears the previous text.
                requireView().findViewById<TextView>(R.id.title).text = it?.title
            }
        )
    }

    private fun observeCurrentPlayerTime() {
        viewModel.currentPlayerTime.observe(
            viewLifecycleOwner,
            Observer {
                // The bar is recalculated only when a new player time arrives, not when the song
                // changes.
                updateProgressBar(it)
            }
        )
    }

    private fun updateProgressBar(playerTimeStamp: DateTime?) {
        // Uses the song current at call time; a null song, broadcast or start/end time leaves the
        // bar unchanged.
        var broadcastStartTime = viewModel.currentSong.value?.broadcast?.startISO?.millis
        var broadcastEndTime = viewModel.currentSong.value?.broadcast?.endISO?.millis

        if ( playerTimeStamp != null && broadcastStartTime != null && broadcastEndTime != null ) {
            var totalTime = broadcastEndTime - broadcastStartTime
            // Skips zero-length or inverted broadcast windows, which would otherwise divide by
            // zero or give a meaningless percentage.
            if( totalTime > 0 ) {
                var playedTime = playerTimeStamp.millis - broadcastStartTime
                // For example, start 10:00 and end 11:00 give a total of 3,600,000 ms; a player
                // time of 10:15 gives 900,000 ms played, 0.25 and so 25. The value is not clamped
                // here, so times outside the window yield a percentage below 0 or above 100.
                var totalProcent = ((playedTime.toDouble() / totalTime.toDouble()) * 100).toInt()
                requireView().findViewById<ProgressBar>(R.id.progress_bar).progress =
                    totalProcent
            }
        }
    }

    private fun observeLiveRadioInfo() {
        liveRadioViewModel.liveRadioInfo.observe(
            viewLifecycleOwner,
            Observer {
                // Loading or error results keep the cover that is already shown.
                if (it != null && it.status == Status.SUCCESS) {
                    val liveRadioInfo = it.data

                    liveRadioInfo?.let {
                        // Cross-fading is enabled so the new cover blends over the previous image
                        // instead of popping in.
                        val factory =
                            DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()
                        // Glide.with(this) ties the request to the fragment's lifecycle, so loads
                        // are cancelled when the fragment goes away.
                        Glide.with(this)
                            .load(it.coverImageUrl)
                            .centerCrop()
                            .transition(DrawableTransitionOptions.withCrossFade(factory))
                            .into(requireView().findViewById<ImageView>(R.id.cover))
                    }
                }
            }
        )
    }

}
