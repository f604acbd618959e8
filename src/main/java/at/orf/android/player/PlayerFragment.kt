/*
 * Drives the main player screen from three Koin view models, which onViewCreated assigns before
 * wiring clicks and observers because every callback reads them. PlayerViewModel supplies player
 * state, mode, current song and playback time. LiveRadioViewModel supplies the cover image and
 * runs a timer between onResume and onPause. Each song update rebuilds the timeline list, and a
 * forced song also rebuilds the seek bar. Player time then moves the seek bar, whose range comes
 * from startMillis and endMillis. Releasing the thumb either returns to live or seeks to the
 * chosen time.
 */
package at.orf.android.player

import android.os.Bundle
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import at.orf.android.R
import at.orf.android.alarm.ui.AlarmViewModel
import at.orf.android.api.Status
import at.orf.android.models.CurrentSong
import at.orf.android.oe3.oewa.OewaPath
import at.orf.android.oe3.oewa.OewaTracker
import at.orf.android.ondemand.model.BroadcastItem
import at.orf.android.ondemand.model.ItemType
import at.orf.android.player.ui.PlayPauseButton
import at.orf.android.player.ui.PlayerItemAdapter
import at.orf.android.player.ui.seekbar.IndicatorSeekBar
import at.orf.android.player.ui.seekbar.OnSeekChangeListener
import at.orf.android.player.ui.seekbar.SeekParams
import at.orf.android.service.media.KEY_BUNDLE_CURRENT_SONG
import at.orf.android.service.media.PlayerMode

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory

import org.joda.time.DateTime
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.getViewModel

import timber.log.Timber

/**
 * Subtracted from the wall clock in onStopTrackingTouch, so a non-podcast seek target is capped at
 * two minutes before now.
 */
private const val LIVE_OFFSET = 2 * 60 * 1000L // 2 mins

class PlayerFragment : Fragment() {

    private val oewaTracker: OewaTracker by inject()
    lateinit var viewModel: PlayerViewModel
    lateinit var alarmViewModel: AlarmViewModel
    lateinit var liveRadioViewModel: LiveRadioViewModel
    /**
     * Epoch millis of the current broadcast's start and end, set by initSeekBar, or 0 when the
     * broadcast lacks that time. Seek bar progress is measured from startMillis.
     */
    private var startMillis: Long = 0
    private var endMillis: Long = 0
    /**
     * True while the user drags the thumb, so updateProgressBar does not pull it away. Cleared on
     * release and on each player mode change.
     */
    private var seekingInProgress = false

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_player, container, false)
    }

    override fun onResume() {
        super.onResume()
        // The timer runs only while the fragment is resumed; onPause cancels it, so the two calls
        // stay paired.
        liveRadioViewModel.startTimer()
    }

    override fun onPause() {
        super.onPause()
        liveRadioViewModel.cancelTimer()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // All three must be assigned before the calls below, because the listeners and observers
        // they register read them.
        viewModel = getViewModel()
        alarmViewModel = getViewModel()
        liveRadioViewModel = getViewModel()
        initClickListener()
        observePlayerState()
        observePlayerMode()
        observeCurrentSong()
        observeCurrentPlayerTime()
        observeLiveRadioInfo()
        initSeekBar()
        Timber.d(
                "PlayerFragment CurrentBroadcast: ${viewModel.nowPlaying.value?.getString(KEY_BUNDLE_CURRENT_SONG)}"
        )
    }

    /**
     * Every lookup uses view!!, so this must run after onCreateView has returned a view.
     */
    private fun initClickListener() {
        view!!.findViewById<PlayPauseButton>(R.id.play_pause_button).setOnClickListener {
            oewaTracker.trackCategory(
                    OewaPath.Builder().category(OewaPath.Categories.player())
                            .action(OewaPath.Actions.playPause()).build()
            )
            viewModel.playPauseButtonPressed()
        }
        view!!.findViewById<Button>(R.id.live_button).setOnClickListener {
            oewaTracker.trackCategory(
                    OewaPath.Builder().category(OewaPath.Categories.player())
                            .action(OewaPath.Actions.live()).build()
            )
            viewModel.playLiveStream()
        }
        view!!.findViewById<ImageButton>(R.id.fast_rewind_button).setOnClickListener {
            viewModel.rewind(60)
        }
        view!!.findViewById<ImageButton>(R.id.rewind_button).setOnClickListener {
            viewModel.rewind(10)
        }
        view!!.findViewById<ImageButton>(R.id.forward_button).setOnClickListener {
            viewModel.forward(10)
        }
        view!!.findViewById<ImageButton>(R.id.fast_forward_button).setOnClickListener {
            viewModel.forward(60)
        }
        view!!.findViewById<TextView>(R.id.title).setOnClickListener {
            // Without a current song, the info screen gets an empty title and a null song.
            findNavController().navigate(PlayerFragmentDirections.actionLiveDestToInfoFragment(
                    viewModel.currentSong.value?.title ?: "", viewModel.currentSong.value))
        }
        view!!.findViewById<ImageButton>(R.id.alarm_button).setOnClickListener {
            findNavController().navigate(PlayerFragmentDirections.actionLiveDestToAlarmDest())
        }
    }

    private fun observePlayerState() {
        // Null states are skipped. The when only builds a readable name for the log; the button
        // receives the full state object.
        viewModel.playerState.observe(viewLifecycleOwner, Observer { state ->
            state?.let {
                Timber.d(
                        "PlayerFragment playerState: ${when (it.state) {
                            PlaybackStateCompat.STATE_NONE -> "STATE_NONE"
                            PlaybackStateCompat.STATE_STOPPED -> "STATE_STOPPED"
                            PlaybackStateCompat.STATE_PAUSED -> "STATE_PAUSED"
                            PlaybackStateCompat.STATE_PLAYING -> "STATE_PLAYING"
                            PlaybackStateCompat.STATE_FAST_FORWARDING -> "STATE_FAST_FORWARDING"
                            PlaybackStateCompat.STATE_REWINDING -> "STATE_REWINDING"
                            PlaybackStateCompat.STATE_BUFFERING -> "STATE_BUFFERING"
                            PlaybackStateCompat.STATE_ERROR -> "STATE_ERROR"
                            else -> "UNKNOWN_STATE"
                        }}"
                )
                view!!.findViewById<PlayPauseButton>(R.id.play_pause_button)
                        .updatePlayerState(it)
            }
        })
    }

    private fun observePlayerMode() {
        viewModel.currentPlayerMode.observe(viewLifecycleOwner, Observer {
            it?.let {
                // A mode change ends any tracked drag, so updateProgressBar moves the thumb again.
                seekingInProgress = false
                view!!.findViewById<PlayPauseButton>(R.id.play_pause_button)
                        .updatePlayerMode(it)
                when (it) {
                    PlayerMode.PODCAST, PlayerMode.ON_DEMAND -> {
                        view!!.findViewById<Button>(R.id.live_button).visibility = View.VISIBLE
                        view!!.findViewById<ImageButton>(R.id.fast_rewind_button).visibility =
                                View.VISIBLE
                        view!!.findViewById<ImageButton>(R.id.rewind_button).visibility =
                                View.VISIBLE
                        view!!.findViewById<ImageButton>(R.id.forward_button).visibility =
                                View.VISIBLE
                        view!!.findViewById<ImageButton>(R.id.fast_forward_button).visibility =
                                View.VISIBLE
                        view!!.findViewById<TextView>(R.id.start_time).visibility = View.VISIBLE
                        view!!.findViewById<TextView>(R.id.end_time).visibility = View.VISIBLE
                        view!!.findViewById<IndicatorSeekBar>(R.id.seek_bar).visibility =
                                View.VISIBLE
                    }
                    // Live mode hides the skip buttons with INVISIBLE, so they still take layout
                    // space, while the live button, times and seek bar are GONE.
                    PlayerMode.LIVE -> {
                        view!!.findViewById<Button>(R.id.live_button).visibility = View.GONE
                        view!!.findViewById<ImageButton>(R.id.fast_rewind_button).visibility =
                                View.INVISIBLE
                        view!!.findViewById<ImageButton>(R.id.rewind_button).visibility =
                                View.INVISIBLE
                        view!!.findViewById<ImageButton>(R.id.forward_button).visibility =
                                View.INVISIBLE
                        view!!.findViewById<ImageButton>(R.id.fast_forward_button).visibility =
                                View.INVISIBLE
                        view!!.findViewById<TextView>(R.id.start_time).visibility = View.GONE
                        view!!.findViewById<TextView>(R.id.end_time).visibility = View.GONE
                        view!!.findViewById<IndicatorSeekBar>(R.id.seek_bar).visibility = View.GONE
                    }
                    else -> {

                    }
                }
            }
        })
    }

    private fun observeCurrentSong() {
        viewModel.currentSong.observe(viewLifecycleOwner, Observer {
            val broadcast = it?.broadcast
            // The seek bar range is rebuilt only for a forced song outside live mode; initSeekBar
            // also runs once from onViewCreated.
            if (viewModel.currentPlayerMode.value != PlayerMode.LIVE && it != null && it.forced) {
                initSeekBar()
            }
            // The title is joined to the broadcast day as day.month with a middle dot. A null
            // title leaves the previous text in place.
            broadcast?.title?.let { title ->
                view!!.findViewById<TextView>(R.id.broadcast_cover_title).text =
                        "$title · ${broadcast.niceTimeISO?.toString("dd.MM.")}"
            }
            if (it?.interpreter.isNullOrEmpty()) {
                view!!.findViewById<TextView>(R.id.interpret).visibility = View.GONE
            } else {
                view!!.findViewById<TextView>(R.id.interpret).visibility = View.VISIBLE
                view!!.findViewById<TextView>(R.id.interpret).text = it?.interpreter
            }
            view!!.findViewById<TextView>(R.id.title).text = it?.title

            // Without a broadcast item list, the adapter and scroll position are left as they are.
            broadcast?.items?.let { items ->
                updatePlayerItemAdapter(items)
                scrollToItem(it)
            }
            // A new layout listener is registered on every song update; each one removes itself
            // after its first pass.
            setMaxLinesForTitle()
        })
    }

    /**
     * Sets the isPlaying flag on the item whose id matches the song's item and clears it on all
     * others, then scrolls to the playing item.
     */
    private fun scrollToItem(currentSong: CurrentSong?) {
        currentSong?.apply {
            var activeItem: BroadcastItem? = null
            var activeIndex = 0
            broadcast?.items?.forEach { item ->
                val isPlaying = item.id == this.item?.id
                item.isPlaying = isPlaying
                if (isPlaying) {
                    activeItem = item
                    activeIndex = broadcast?.items?.indexOf(item) ?: 0
                }
            }

            // Scrolls only while the list is idle, so a fling or drag by the user is not
            // interrupted.
            if (view!!.findViewById<RecyclerView>(R.id.recycler_view).scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                // With no matching item, the list falls back to the latest item starting before
                // the song item's start, or 0 when there is no broadcast.
                val itemPosition =
                        if (activeItem != null) activeIndex else broadcast?.run {
                            getNearestPreviousBroadcastItem(item?.startISO)
                        } ?: 0
                view!!.findViewById<RecyclerView>(R.id.recycler_view).scrollToPosition(itemPosition)
            }
        }
    }

    /**
     * Measured after layout because height and lineHeight are 0 before then. For example, height
     * 120 px over lineHeight 40 px gives 3 lines; 80 px gives 2, which the rule below raises to 3.
     */
    private fun setMaxLinesForTitle() {
        view!!.findViewById<TextView>(R.id.title).viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                view?.findViewById<TextView>(R.id.title)?.let {
                    var maxLines = view!!.findViewById<TextView>(R.id.title).height / view!!.findViewById<TextView>(
                            R.id.title
                    ).lineHeight
                    // Results under three lines get one extra line; three or more are kept as
                    // measured.
                    if (maxLines < 3) {
                        maxLines += 1
                    }
                    view!!.findViewById<TextView>(R.id.title).maxLines = maxLines
                    // Removing itself makes the measurement run once for each call of
                    // setMaxLinesForTitle.
                    view!!.findViewById<TextView>(R.id.title).viewTreeObserver.removeOnGlobalLayoutListener(
                            this
                    )
                }
            }
        })
    }

    private fun observeCurrentPlayerTime() {
        viewModel.currentPlayerTime.observe(viewLifecycleOwner, Observer { currentPlayerTime ->
            updateProgressBar(currentPlayerTime)
        })
    }


    private fun updatePlayerItemAdapter(items: List<BroadcastItem>) {
        // The click handler repeats the isPlayable rule inline: no start or a start older than two
        // minutes, on demand, and one of nine accepted types. Such items play, and are tracked
        // when they carry a program key. Music items show a popup instead, and other clicks do
        // nothing.
        val newAdapter = PlayerItemAdapter(items) { item ->
            val isOnDemand = item.startISO == null
                    || item.startISO?.isBefore(DateTime().minusMinutes(2)) == true
            val acceptedType = if (item.isOnDemand) {
                item.type == ItemType.BP.id ||
                        item.type == ItemType.CONTRIBUTION.id ||
                        item.type == ItemType.PR.id ||
                        item.type == ItemType.NEWS.id ||
                        item.type == ItemType.WEATHER.id ||
                        item.type == ItemType.TRAFFIC.id ||
                        item.type == ItemType.SPORT.id ||
                        item.type == ItemType.DJ.id ||
                        item.type == ItemType.COMEDY.id
            } else false
            if (isOnDemand && acceptedType) {
                viewModel.playItem(item)
                item.programKey?.let { programKey ->
                    oewaTracker.trackCategory(
                            OewaPath.Builder().category(OewaPath.Categories.player())
                                    .action(OewaPath.Actions.timelineSelectItem(programKey)).build()
                    )
                }
            } else if (item.type == ItemType.MUSIC.id) {
                // The popup needs a context, so it is skipped when the view is gone.
                view?.context?.let {
                    viewModel.showMusicPopup(it, false, R.string.music_popup_text)
                }
            }
        }

        view?.run {
            with(findViewById<RecyclerView>(R.id.recycler_view)) {
                // This method runs on every song update; checking itemDecorationCount keeps the
                // divider from being added repeatedly.
                if (itemDecorationCount == 0) {
                    this@PlayerFragment.context?.run {
                        val dividerItemDecoration =
                                DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
                        ContextCompat.getDrawable(this, R.drawable.player_item_divider)?.run {
                            dividerItemDecoration.setDrawable(this)
                        }
                        view!!.findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(
                                dividerItemDecoration
                        )
                    }
                }
            }
            with(findViewById<RecyclerView>(R.id.recycler_view)) {
                // swapAdapter with false lets the new adapter reuse the existing item views rather
                // than recycling them all first.
                this?.swapAdapter(newAdapter, false)
            }
        }
    }

    private fun initSeekBar() {
        // Does nothing without a broadcast, leaving startMillis and endMillis at their previous
        // values.
        viewModel.currentSong.value?.broadcast?.run {
            startMillis = startISO?.millis ?: 0
            endMillis = endISO?.millis ?: 0
            view!!.findViewById<IndicatorSeekBar>(R.id.seek_bar).isEnabled = true
            // The range is in millis, so a broadcast from 09:00 to 10:00 gives a max of 3,600,000;
            // a missing start or end counts as 0.
            val maxProgress = endMillis - startMillis
            val playerMode = viewModel.currentPlayerMode.value
            // Podcasts show minutes and seconds; other modes show clock hours and minutes.
            val timeFormat =
                    if (playerMode == PlayerMode.PODCAST) "mm:ss" else "HH:mm"
            view!!.findViewById<TextView>(R.id.start_time).text = startISO?.toString(timeFormat)
            view!!.findViewById<TextView>(R.id.end_time).text = endISO?.toString(timeFormat)

            view!!.findViewById<IndicatorSeekBar>(R.id.seek_bar).setTimeFormat(timeFormat)
            view!!.findViewById<IndicatorSeekBar>(R.id.seek_bar).setStartTime(this.startISO)
            view!!.findViewById<IndicatorSeekBar>(R.id.seek_bar)
                    .setDrawLiveTrack(this.endISO?.isAfter(DateTime.now()) ?: false)
            view!!.findViewById<IndicatorSeekBar>(R.id.seek_bar).min = 0f

            view!!.findViewById<IndicatorSeekBar>(R.id.seek_bar)
                    .max = maxProgress.toFloat()

            view!!.findViewById<IndicatorSeekBar>(R.id.seek_bar).setOnSeekChangeListener(object :
                    OnSeekChangeListener {
                override fun onSeeking(seekParams: SeekParams) {
                }

                override fun onStartTrackingTouch(seekBar: IndicatorSeekBar) {
                    seekingInProgress = true
                }

                override fun onStopTrackingTouch(seekBar: IndicatorSeekBar) {
                    val now = DateTime().millis - LIVE_OFFSET //remove 2min for now
                    // A release past the live edge switches to live. With start 09:00 and now
                    // 09:30, minus two minutes leaves 09:28, so progress above 28 minutes on a
                    // broadcast ending later goes live. On this path seekingInProgress stays true
                    // until the mode observer clears it.
                    if (endMillis > now && seekBar.progress > now - startMillis) {
                        viewModel.playLiveStream()
                        return
                    }
                    // The absolute target is start plus progress, capped at now; in podcast mode
                    // the raw progress is used as the time instead.
                    var millisTo = startMillis + seekBar.progress.toLong()
                    if (millisTo > now) millisTo = now
                    if (playerMode == PlayerMode.PODCAST) millisTo =
                            seekBar.progress.toLong()
                    viewModel.seekTo(DateTime(millisTo))
                    seekingInProgress = false
                }
            })
        }
    }

    private fun updateProgressBar(playerTime: DateTime?) {
        playerTime?.run {
            // Progress is the millis elapsed since the broadcast start. Times at or before the
            // start, values at or beyond max, and drags in progress leave the bar unchanged.
            val timeDiff = millis - startMillis
            if (timeDiff > 0) {
                val current = timeDiff.toFloat()
                val seekBar = view?.findViewById<IndicatorSeekBar>(R.id.seek_bar)
                if (current < seekBar!!.max && !seekingInProgress) {
                    view?.findViewById<IndicatorSeekBar>(R.id.seek_bar)
                            ?.setProgress(current)
                }
            }
        }
    }

    private fun observeLiveRadioInfo() {
        liveRadioViewModel.liveRadioInfo.observe(viewLifecycleOwner, Observer {
            // Only successful results with data update the cover; other statuses keep the current
            // image.
            if (it?.status == Status.SUCCESS) {
                it.data?.let { liveRadioInfo ->
                    val factory = DrawableCrossFadeFactory.Builder()
                            .setCrossFadeEnabled(true).build()
                    Glide.with(this).load(liveRadioInfo.coverImageUrl).centerCrop()
                            .transition(DrawableTransitionOptions.withCrossFade(factory))
                            .into(view!!.findViewById<ImageView>(R.id.image))
                }
            }
        })
    }

}
