/*
 * Plays a live radio stream, on-demand broadcasts addressed by wall-clock time, and podcast
 * episodes through one ExoPlayer bound to a MediaSession. Custom commands reach the action lambda
 * handed to UampPlaybackPreparer in onCreate, which switches the PlayerMode, fetches broadcast
 * data from PlayerRepository in coroutines on the main dispatcher, and ends in playFromUri on the
 * session's own transport controls. On-demand position is kept as startedFromOnDemandTimeStamp
 * plus the player's extrapolated position, so seeks and item lookups work in DateTime.
 * checkCurrentMetadata maps that time to a BroadcastItem and publishes CURRENT_SONG and
 * CURRENT_PLAYER_TIME session events plus session metadata, while a 30-second timer keeps live
 * data fresh. MediaControllerCallback follows playback state to manage the foreground
 * notification, the noisy receiver and the audio manager.
 */
package at.orf.android.service.media

import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.support.v4.media.session.PlaybackStateCompat.STATE_BUFFERING
import android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.media.MediaBrowserServiceCompat

import at.orf.android.R
import at.orf.android.models.CurrentSong
import at.orf.android.ondemand.model.Broadcast
import at.orf.android.ondemand.model.BroadcastItem
import at.orf.android.ondemand.model.Stream
import at.orf.android.player.getBroadcastByTime
import at.orf.android.player.getLiveBroadcastItems
import at.orf.android.player.repository.ConfigRepository
import at.orf.android.player.repository.PlayerRepository
import at.orf.android.podcasts.models.Episode
import at.orf.android.podcasts.repository.PodcastRepository
import at.orf.android.service.media.PlayerMode.LIVE
import at.orf.android.service.media.PlayerMode.ON_DEMAND
import at.orf.android.service.media.PlayerMode.PODCAST
import at.orf.android.service.media.extensions.filterItems
import at.orf.android.service.media.extensions.getBroadcastItemByTime
import at.orf.android.service.media.extensions.getFirstMarkIn
import at.orf.android.service.media.extensions.getItemById
import at.orf.android.service.media.extensions.getStream

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

import java.util.Timer
import java.util.UUID

import kotlin.concurrent.fixedRateTimer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.joda.time.DateTime
import org.joda.time.Period
import org.joda.time.PeriodType
import org.koin.android.ext.android.inject

import timber.log.Timber

/**
 * Session event sent by updateMetadata, carrying a CurrentSong under KEY_BUNDLE_CURRENT_SONG.
 */
const val CURRENT_SONG = "at.orf.android.oe3.media.session.CURRENT_SONG"

/**
 * Session event sent by setPlayerMode each time the mode changes.
 */
const val CURRENT_PLAYER_MODE = "at.orf.android.oe3.media.session.CURRENT_PLAYER_MODE"

/**
 * Session event sent by checkCurrentMetadata with the DateTime the player currently represents.
 */
const val CURRENT_PLAYER_TIME = "at.orf.android.oe3.media.session.CURRENT_PLAYER_TIME"

/**
 * The action strings from here to SEEK_REWIND are matched in the action lambda of onCreate; each
 * selects one branch there.
 */
const val LOAD_BROADCAST = "at.orf.android.oe3.media.session.LOAD_BROADCAST"

const val PLAY_FROM_START = "at.orf.android.oe3.media.session.PLAY_FROM_START"
const val RESTART_ON_DEMAND = "at.orf.android.oe3.media.session.RESTART_ON_DEMAND"

const val PLAY_LIVE_STREAM = "at.orf.android.oe3.media.session.PLAY_LIVE_STREAM"
const val PLAY_PODCAST_EPISODE = "at.orf.android.oe3.media.session.PLAY_PODCAST_EPISODE"

const val SEEK_TO = "at.orf.android.oe3.media.session.SEEK_TO"
const val SEEK_FORWARD = "at.orf.android.oe3.media.session.SEEK_FORWARD"
const val SEEK_REWIND = "at.orf.android.oe3.media.session.SEEK_REWIND"

const val APP_IN_FOREGROUND = "at.orf.android.oe3.media.session.APP_IN_FOREGROUND"
const val NETWORK_FAILURE = "com.example.android.uamp.media.session.NETWORK_FAILURE"

/**
 * Bundle keys under which the session events above carry their payloads.
 */
const val KEY_BUNDLE_CURRENT_SONG = "KEY_BUNDLE_CURRENT_SONG"
const val KEY_BUNDLE_CURRENT_PLAYER_MODE = "KEY_BUNDLE_CURRENT_PLAYER_MODE"
const val KEY_BUNDLE_CURRENT_PLAYER_TIME = "KEY_BUNDLE_CURRENT_PLAYER_TIME"

/**
 * Read by the APP_IN_FOREGROUND branch; a null bundle counts as foreground there.
 */
const val KEY_APP_IN_FOREGROUND = "KEY_APP_IN_FOREGROUND"

const val METADATA_KEY_PLAYER_MODE = "METADATA_KEY_PLAYER_MODE"
/**
 * KEY_SEEK_TO holds a serializable DateTime for SEEK_TO, while KEY_SEEK_TIME holds a number of
 * seconds as an Int for SEEK_FORWARD and SEEK_REWIND.
 */
const val KEY_SEEK_TO = "KEY_SEEK_TO"
const val KEY_SEEK_TIME = "KEY_SEEK_TIME"

/**
 * Keys read by refreshOnDemand and the PLAY_PODCAST_EPISODE branch; KEY_EPISODE_OFFSET is in
 * milliseconds and is passed straight to seekTo.
 */
const val KEY_ITEM_ID = "KEY_ITEM_ID"
const val KEY_EPISODE_OFFSET = "KEY_EPISODE_OFFSET"
const val KEY_EPISODE = "KEY_EPISODE"
const val KEY_BROADCAST_DAY = "KEY_BROADCAST_DAY"
const val KEY_PROGRAM_KEY = "KEY_PROGRAM_KEY"

private const val CONTENT_STYLE_BROWSABLE_HINT =
  "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT"
private const val CONTENT_STYLE_PLAYABLE_HINT = "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT"
private const val CONTENT_STYLE_SUPPORTED = "android.media.browse.CONTENT_STYLE_SUPPORTED"
private const val CONTENT_STYLE_LIST = 1
private const val CONTENT_STYLE_GRID = 2
internal const val METADATA_TIMER_PERIOD = 1000L
/**
 * Live schedule refresh interval in milliseconds, so a running timer calls refreshLive every 30
 * seconds.
 */
private const val LIVE_CALL_TIMER_PERIOD = 30000L
/**
 * Thread name given to the fixed-rate timer in startLiveCallTimer.
 */
internal const val TIMER_THREAD = "TIMER_THREAD"
private const val UAMP_USER_AGENT = "uamp.next"

/**
 * This class is the entry point for browsing and playback commands from the APP's UI
 * and other apps that wish to play music.
 *
 * Browsing begins with the method [MusicService.onGetRoot], and continues in
 * the callback [MusicService.onLoadChildren].
 */
open class MusicService : MediaBrowserServiceCompat() {

    /**
     * A SupervisorJob keeps one failed request coroutine from cancelling the scope; the Main
     * dispatcher makes the field writes in refreshLive and refreshOnDemand run on the main thread,
     * and onDestroy cancels the job.
     */
    private val serviceJob = SupervisorJob()
    private val serviceScope = CoroutineScope(Dispatchers.Main + serviceJob)

    private val uAmpAudioAttributes = AudioAttributes.Builder()
            .setContentType(C.CONTENT_TYPE_MUSIC)
            .setUsage(C.USAGE_MEDIA)
            .build()
    private val configRepository: ConfigRepository by inject()
    private val playerRepository: PlayerRepository by inject()
    internal val podcastRepository: PodcastRepository by inject()
    /**
     * Created once per service instance and appended as userid to both live and on-demand stream
     * URLs, so every URL of one service lifetime carries the same id.
     */
    private val uniqueSessionId: String = UUID.randomUUID().toString()

    /**
     * Selects how commands, seeks and metadata are handled; change it only through setPlayerMode
     * so the audio manager and controllers stay in sync.
     */
    internal var currentPlayerMode: PlayerMode = PlayerMode.LIVE
    /**
     * Live schedule from the last successful refreshLive; stays null until the first response, and
     * the LIVE branches of SEEK_TO and checkCurrentMetadata do nothing while it is null.
     */
    private var live: List<Broadcast>? = null
    private var currentBroadcast: Broadcast? = null
    /**
     * Both null and 0 mean that no item has been published yet, which checkCurrentMetadata treats
     * as a reason to publish the first item it finds.
     */
    private var lastItemId: Int? = 0
    private var currentItem: BroadcastItem? = null
    /**
     * Program key last published, compared in checkCurrentMetadata to detect a change of
     * broadcast.
     */
    private var lastProgramKey: String? = null
    /**
     * Wall-clock time that matches player position 0 of the loaded on-demand or podcast stream;
     * set by playFrom and the podcast branch, and read by getCurrentOnDemandTimeStamp.
     */
    private var startedFromOnDemandTimeStamp: DateTime? = null
    internal var appInForeground = true

    /**
     * Null means no timer is running, which startLiveCallTimer relies on to avoid starting a
     * second one.
     */
    private var liveCallTimer: Timer? = null

    /**
     * Built lazily on first access inside onCreate; the false argument means ExoPlayer does not
     * handle audio focus itself.
     */
    private val exoPlayer: ExoPlayer by lazy {
        ExoPlayer.Builder(this).build().apply {
            setAudioAttributes(uAmpAudioAttributes, false)
        }
    }
    private lateinit var becomingNoisyReceiver: BecomingNoisyReceiver
    private lateinit var playerAudioManager: PlayerAudioManager

    protected lateinit var mediaSessionConnector: MediaSessionConnector
    internal lateinit var mediaSession: MediaSessionCompat
    internal lateinit var mediaController: MediaControllerCompat

    private lateinit var packageValidator: PackageValidator
    private lateinit var notificationBuilder: NotificationBuilder
    private lateinit var notificationManager: NotificationManagerCompat

    private var isForegroundService = false
    /**
     * Cancelled in onDestroy together with the live timer.
     */
    internal var metadataTimer: Timer? = null

    internal var initialPlayed = false

    override fun onCreate() {
        super.onCreate()

        // Lets the system open the app's launch activity when the session UI is tapped; stays null
        // if the package has no launch intent.
        val sessionActivityPendingIntent =
                packageManager?.getLaunchIntentForPackage(packageName)?.let { sessionIntent ->
                    PendingIntent.getActivity(this, 0, sessionIntent, 0)
                }
        mediaSession = MediaSessionCompat(this, "MusicService").apply {
            setSessionActivity(sessionActivityPendingIntent)
            isActive = true
        }
        // Publishing the token makes the session reachable by browser clients.
        sessionToken = mediaSession.sessionToken
        // A controller on the service's own session, so MediaControllerCallback sees every state
        // and metadata change the connector produces.
        mediaController = MediaControllerCompat(this, mediaSession).apply {
            registerCallback(MediaControllerCallback())
        }
        notificationBuilder = NotificationBuilder(this)
        notificationManager = NotificationManagerCompat.from(this)

        becomingNoisyReceiver = BecomingNoisyReceiver(this, mediaSession.sessionToken)
        playerAudioManager = PlayerAudioManager(this, currentPlayerMode, mediaSession)

        // The connector translates session commands into calls on exoPlayer and the preparer set
        // below.
        mediaSessionConnector = MediaSessionConnector(mediaSession)

        val userAgent = Util.getUserAgent(this, "bl_vorarlberg")
        val dataSourceFactory = DefaultDataSourceFactory(this, userAgent, null)
        val uampPlaybackPreparer = UampPlaybackPreparer(
                exoPlayer,
                dataSourceFactory,
                { action, extras ->
                    when (action) {
                        APP_IN_FOREGROUND -> {
                            // A null bundle gives null != false, which is true, so it counts as
                            // foreground; a bundle without the key gives false from getBoolean.
                            appInForeground = extras?.getBoolean(KEY_APP_IN_FOREGROUND) != false
                            if (appInForeground) {
                                startLiveCallTimer()
                            }
                            // In the background the timer keeps running while buffering or
                            // playing, so live metadata stays current during playback and stops
                            // only when audio is idle.
                            if (!appInForeground && !mediaSession.controller.playbackState.let { it.state == STATE_BUFFERING || it.state == STATE_PLAYING }) {
                                cancelLiveCallTimer()
                            }
                        }
                        LOAD_BROADCAST -> {
                            // Live polling stops, and the mode is set before the fetch so the
                            // playFrom inside refreshOnDemand sends ON_DEMAND with its URL.
                            cancelLiveCallTimer()
                            setPlayerMode(ON_DEMAND)
                            if (extras != null) {
                                refreshOnDemand(extras)
                            }
                        }
                        PLAY_PODCAST_EPISODE -> {
                            cancelLiveCallTimer()
                            setPlayerMode(PODCAST)
                            val episode = extras?.getParcelable<Episode>(KEY_EPISODE) as Episode
                            val offset = extras!!.getLong(KEY_EPISODE_OFFSET, 0)
                            episode.url?.apply {
                                playUrl(this)
                            }
                            // The offset is in milliseconds and only a positive one triggers a
                            // seek, issued right after the URL is requested.
                            if (offset > 0) {
                                seekTo(offset)
                            }
                            // A one-item broadcast is built from the episode so
                            // checkCurrentMetadata and updateMetadata can show title, podcast and
                            // image like a broadcast item.
                            currentBroadcast = Broadcast(
                                    getString(R.string.podcast),
                                    episode.duration)
                            currentItem = BroadcastItem(
                                    episode.title,
                                    episode.podcastTitle,
                                    episode.imageUrl)
                            currentBroadcast?.items = listOf(currentItem) as List<BroadcastItem>

                            // The on-demand start time is taken from the synthetic broadcast's
                            // startISO.
                            startedFromOnDemandTimeStamp = currentBroadcast?.startISO
                            // Forced, because in PODCAST mode checkCurrentMetadata publishes
                            // metadata only when forced.
                            checkCurrentMetadata(true)
                        }
                        PLAY_LIVE_STREAM -> {
                            startLiveStream()
                        }
                        SEEK_FORWARD -> {
                            extras?.let {
                                val seekTime = extras.getInt(KEY_SEEK_TIME)
                                when (currentPlayerMode) {
                                    PODCAST -> {
                                        with(mediaSession.controller.playbackState) {
                                            // Position is extrapolated while playing; for example
                                            // position 60000 ms, updated 2000 ms ago at speed 1.0,
                                            // gives 62000 ms, and a seekTime of 15 then seeks to
                                            // 77000 ms.
                                            val currentPosition = if (state == STATE_PLAYING) {
                                                val timeDiff = SystemClock.elapsedRealtime() - lastPositionUpdateTime
                                                (position + timeDiff * playbackSpeed).toLong()
                                            } else {
                                                position
                                            }
                                            seekTo(currentPosition + seekTime * 1000)
                                        }
                                    }
                                    else -> {
                                        // Other modes shift the wall-clock timestamp instead; if
                                        // no on-demand start is recorded the timestamp is null and
                                        // nothing happens, and playFrom pauses when no stream
                                        // covers the new time.
                                        getCurrentOnDemandTimeStamp()
                                                ?.plusSeconds(seekTime)
                                                ?.apply {
                                                    playFrom(this)
                                                }
                                    }
                                }
                            }
                        }
                        SEEK_REWIND -> {
                            extras?.let {
                                val seekTime = extras.getInt(KEY_SEEK_TIME)
                                when (currentPlayerMode) {
                                    PODCAST -> {
                                        with(mediaSession.controller.playbackState) {
                                            val currentPosition = if (state == STATE_PLAYING) {
                                                val timeDiff = SystemClock.elapsedRealtime() - lastPositionUpdateTime
                                                (position + timeDiff * playbackSpeed).toLong()
                                            } else {
                                                position
                                            }
                                            // Same extrapolation as in SEEK_FORWARD, with the
                                            // seconds subtracted after conversion to milliseconds.
                                            seekTo(currentPosition - seekTime * 1000)
                                        }
                                    }
                                    else -> {
                                        // Moves the on-demand wall-clock time back by seekTime
                                        // seconds and replays from there through playFrom.
                                        getCurrentOnDemandTimeStamp()
                                                ?.minusSeconds(seekTime)
                                                ?.apply {
                                                    playFrom(this)
                                                }
                                    }
                                }
                            }
                        }
                        PLAY_FROM_START -> {
                            when (currentPlayerMode) {
                                // From live, the current broadcast is reloaded on demand by
                                // program key and day; with no KEY_ITEM_ID in the bundle,
                                // refreshOnDemand falls back to the first mark-in.
                                LIVE -> {
                                    setPlayerMode(ON_DEMAND)
                                    refreshOnDemand(bundleOf(
                                            KEY_PROGRAM_KEY to currentBroadcast?.programKey,
                                            KEY_BROADCAST_DAY to (currentBroadcast?.broadcastDay
                                                    ?: null)
                                    ))
                                }
                                // Already on demand, so only a jump to the start of the loaded
                                // broadcast is needed.
                                ON_DEMAND -> playFromFirstMarkIn()
                                else -> {
                                }
                            }
                        }
                        RESTART_ON_DEMAND -> {
                            // Rebuilds the stream URL at the same wall-clock point, restarting
                            // playback where it was.
                            getCurrentOnDemandTimeStamp()?.run {
                                playFrom(this)
                            }
                        }
                        SEEK_TO -> {
                            val seekTo = extras?.getSerializable(KEY_SEEK_TO) as DateTime
                            when (currentPlayerMode) {
                                LIVE -> {
                                    // In live mode, seeking to a time switches to on demand for
                                    // the broadcast covering that time and asks refreshOnDemand to
                                    // start at the given item.
                                    live?.let { liveBroadcasts ->
                                        cancelLiveCallTimer()
                                        val broadcast = liveBroadcasts.getBroadcastByTime(seekTo)
                                        setPlayerMode(ON_DEMAND)
                                        refreshOnDemand(bundleOf(
                                                KEY_ITEM_ID to extras!!.getInt(KEY_ITEM_ID),
                                                KEY_PROGRAM_KEY to broadcast?.programKey,
                                                KEY_BROADCAST_DAY to (broadcast?.broadcastDay
                                                        ?: null)
                                        ))
                                    }
                                }
                                PODCAST -> {
                                    // In podcast mode the DateTime's millis are used directly as
                                    // the player position.
                                    seekTo(seekTo.millis)
                                }
                                else -> {
                                    // On demand, the DateTime is resolved to a stream and offset
                                    // by playFrom.
                                    playFrom(seekTo)
                                }
                            }
                        }
                    }
                }
        )
        mediaSessionConnector.setPlayer(exoPlayer)
        mediaSessionConnector.setPlaybackPreparer(uampPlaybackPreparer)

        packageValidator = PackageValidator(this, R.xml.allowed_media_browser_callers)

        // Started at once so the live schedule loads even before playback begins.
        startLiveCallTimer()
    }

    /**
     * The timer and fetch are kicked off first, and the mode is set before playFromUri so the
     * extras bundle carries LIVE.
     */
    fun startLiveStream() {
        startLiveCallTimer()
        refreshLive()
        setPlayerMode(LIVE)
        // With Google Play Services available the regular live URL is used, otherwise the
        // Shoutcast one from the same config repository.
        val useGooglePlayServices = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS
        val baseUrl = if (useGooglePlayServices) configRepository.getLiveUrl(this) else configRepository.getShoutcastLiveUrl(this)
        val uri = baseUrl + "?userid=$uniqueSessionId"
        mediaSession.controller.transportControls.playFromUri(
                Uri.parse(uri),
                bundleOf(KEY_BUNDLE_CURRENT_PLAYER_MODE to currentPlayerMode)
        )
    }

    /**
     * Does nothing if a timer already runs; with initialDelay 0 the first refreshLive fires at
     * once on a daemon thread, and refreshLive moves the work onto the main-dispatched scope.
     */
    private fun startLiveCallTimer() {
        if (liveCallTimer == null) {
            liveCallTimer = fixedRateTimer(TIMER_THREAD, true, initialDelay = 0, period = LIVE_CALL_TIMER_PERIOD) {
                refreshLive()
            }
        }
    }

    internal fun cancelLiveCallTimer() {
        liveCallTimer?.cancel()
        liveCallTimer = null
    }

    /**
     * Adds the extrapolated player position to the recorded start; for example start 12:00:00 and
     * position 90000 ms give 12:01:30. Returns null when no on-demand start has been recorded.
     */
    private fun getCurrentOnDemandTimeStamp(): DateTime? {
        return startedFromOnDemandTimeStamp?.let { startStamp ->
            with(mediaSession.controller.playbackState) {
                val currentPosition = if (state == STATE_PLAYING) {
                    val timeDiff = SystemClock.elapsedRealtime() - lastPositionUpdateTime
                    (position + timeDiff * playbackSpeed).toLong()
                } else {
                    position
                }
                startStamp.plus(currentPosition)
            }
        }
    }

    /**
     * Keeps the service, PlayerAudioManager and session controllers in agreement about the mode.
     */
    private fun setPlayerMode(playerMode: PlayerMode) {
        currentPlayerMode = playerMode
        playerAudioManager.playerMode = playerMode
        mediaSession.sendSessionEvent(CURRENT_PLAYER_MODE, bundleOf(KEY_BUNDLE_CURRENT_PLAYER_MODE to currentPlayerMode))
    }

    /**
     * In LIVE mode the current broadcast is first rebuilt from the live schedule at the current
     * time; the chain below then publishes metadata when forced, when the current item changes, or
     * when the program key changes, and always sends the current player time.
     */
    internal fun checkCurrentMetadata(forceRefresh: Boolean = false) {
        if (currentPlayerMode == LIVE) {
            live?.apply {
                val now = DateTime.now()
                // A copy is taken so replacing and filtering its items leaves the broadcast inside
                // the live list unchanged.
                currentBroadcast = getBroadcastByTime(now)?.copy()
                currentBroadcast?.items = getLiveBroadcastItems().filterNotNull()
                currentBroadcast?.let {
                    it.filterItems()
                }
            }
        }
        if (currentBroadcast != null) {
            val currentTimeStamp = if (currentPlayerMode == LIVE) {
                DateTime.now()
            } else {
                getCurrentOnDemandTimeStamp()
            }
            if (currentPlayerMode != PODCAST) {
                // Picks the item whose time covers the current timestamp; it may be null between
                // items.
                currentItem = currentBroadcast?.getBroadcastItemByTime(currentTimeStamp)
                if (forceRefresh) {
                    updateMetadata(forceRefresh)
                } else if (currentItem != null) {
                    // For example, with lastItemId 0 and an item with id 7, metadata is published
                    // and 7 stored; a later call with the same id and program key publishes
                    // nothing.
                    if (lastItemId == null || lastItemId == 0) {
                        lastItemId = currentItem?.id
                        updateMetadata(forceRefresh)
                    } else if (lastItemId != currentItem?.id) {
                        lastItemId = currentItem?.id
                        updateMetadata(forceRefresh)
                    } else if (lastProgramKey != currentBroadcast?.programKey) {
                        lastProgramKey = currentBroadcast?.programKey
                        updateMetadata(forceRefresh)
                    }
                } else if (!lastProgramKey.isNullOrEmpty() && lastProgramKey != currentBroadcast?.programKey) {
                    lastProgramKey = currentBroadcast?.programKey
                    updateMetadata(forceRefresh)
                } else if (lastProgramKey.isNullOrEmpty()) {
                    lastProgramKey = currentBroadcast?.programKey
                    updateMetadata(forceRefresh)
                }
                // Records the first program key even when a branch above published without storing
                // it.
                if (lastProgramKey.isNullOrEmpty()) {
                    lastProgramKey = currentBroadcast?.programKey
                }
            } else if (forceRefresh) {
                updateMetadata(forceRefresh)
            }
            // && binds tighter than ||, so the current wall clock is sent in LIVE mode or whenever
            // no on-demand timestamp exists; otherwise the on-demand timestamp is sent.
            if (currentPlayerMode != ON_DEMAND  && currentPlayerMode != PODCAST || currentTimeStamp == null) {
                mediaSession.sendSessionEvent(CURRENT_PLAYER_TIME, bundleOf(KEY_BUNDLE_CURRENT_PLAYER_TIME to DateTime()))
            } else {
                mediaSession.sendSessionEvent(CURRENT_PLAYER_TIME, bundleOf(KEY_BUNDLE_CURRENT_PLAYER_TIME to currentTimeStamp))
            }
        }
    }

    /**
     * The CurrentSong event goes out at once, while session metadata may follow later once the
     * artwork loads.
     */
    private fun updateMetadata(forced: Boolean = false) {
        val currentSong = CurrentSong(currentBroadcast, currentItem, forced)
        mediaSession.sendSessionEvent(
                CURRENT_SONG,
                bundleOf(KEY_BUNDLE_CURRENT_SONG to currentSong)
        )
        // The item's own image wins, and the moderator image is the fallback.
        var imageUrl = if (!currentSong.itemImageUrl.isNullOrEmpty()) {
            currentSong.itemImageUrl
        } else {
            currentSong.moderatorImageUrl
        }
        Timber.d("updateMetadata title: ${currentSong.title}, interpreter: ${currentSong.interpreter}, subtitle: ${currentSong.subtitle}, currentBroadcast?.title: ${currentBroadcast?.title}, currentBroadcast?.moderator: ${currentBroadcast?.moderator}, imageUrl: $imageUrl")
        // Session metadata is set only from onResourceReady, so with an image URL it waits for
        // Glide's asynchronous bitmap load.
        if (!imageUrl.isNullOrEmpty()) {
            Glide.with(this)
                    .asBitmap()
                    .load(imageUrl)
                    .into(object : CustomTarget<Bitmap>() {
                        // Nothing keeps the bitmap besides the metadata, so there is nothing to
                        // release here.
                        override fun onLoadCleared(placeholder: Drawable?) {
                        }

                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            mediaSession.setMetadata(createMetadata(currentSong, resource).build())
                        }
                    })
        } else {
            mediaSession.setMetadata(createMetadata(currentSong).build())
        }
    }

    private fun createMetadata(currentSong: CurrentSong, imageBitmap: Bitmap? = null): MediaMetadataCompat.Builder {
        val metadata = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentSong.title)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentSong.interpreter)
            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, currentSong.subtitle)
            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, currentBroadcast?.title)
            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, currentBroadcast?.moderator)
            .putString(METADATA_KEY_PLAYER_MODE, currentPlayerMode.toString())
        // The art entry is null when no bitmap was loaded.
        metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, imageBitmap)
        return metadata
    }

    /**
     * Swiping the app away stops and empties the player, and the resulting state change drives the
     * callback's notification handling.
     */
    override fun onTaskRemoved(rootIntent: Intent) {
        super.onTaskRemoved(rootIntent)
        exoPlayer.stop()
        exoPlayer.clearMediaItems()
    }

    /**
     * Timers are cancelled first so no further refreshLive runs against a released session, and
     * cancelling serviceJob stops pending requests.
     */
    override fun onDestroy() {
        metadataTimer?.cancel()
        cancelLiveCallTimer()
        playerAudioManager.unregister()
        mediaSession.run {
            isActive = false
            release()
        }
        exoPlayer.release()
        serviceJob.cancel()
    }

    /**
     * Every caller gets the same root "/" with no extras.
     */
    override fun onGetRoot(
            clientPackageName: String,
            clientUid: Int,
            rootHints: Bundle?
    ): MediaBrowserServiceCompat.BrowserRoot {
        return BrowserRoot("/", null)
    }

    override fun onLoadChildren(
            parentMediaId: String,
            result: Result<List<MediaBrowserCompat.MediaItem>>
    ) {
        result.detach()
    }

    /**
     * Passing true also removes the notification posted by startForeground.
     */
    private fun removeNowPlayingNotification() {
        stopForeground(true)
    }

    /**
     * Stores the schedule and forces a metadata refresh on success; failures are ignored and the
     * timer tries again on its next tick. The log line runs before the request finishes.
     */
    private fun refreshLive() {
        serviceScope.launch {
            try {
                playerRepository.getLive().let { result ->
                    if (result.isSuccessful) {
                        live = result.body()
                        checkCurrentMetadata(true)
                    }
                }
            } catch (exception: Exception) {
                // ignore
            }
        }
        Timber.d("Do Live Call!")
    }

    private fun refreshOnDemand(bundle: Bundle) {
        serviceScope.launch {
            try {
                // Missing keys give getInt's default of 0, so a bundle without KEY_ITEM_ID looks
                // up item 0 and usually falls back to the first mark-in.
                playerRepository.getBroadcastDetails(bundle.getString(KEY_PROGRAM_KEY), bundle.getInt(KEY_BROADCAST_DAY)).let { result ->
                    if (result.isSuccessful) {
                        result.body()?.apply {
                            currentBroadcast = this
                            currentBroadcast?.let {
                                it.filterItems()
                            }
                            val searchedItem = currentBroadcast?.getItemById(bundle.getInt(KEY_ITEM_ID))
                            if (searchedItem?.startISO != null) {
                                playFrom(searchedItem.startISO)
                            } else {
                                playFromFirstMarkIn()
                            }
                        }
                    }
                }
            } catch (exception: Exception) {
                // ignore
            }
        }
    }

    /**
     * Starts at the first mark-in if it has a timestamp, else at the first stream's start; with
     * neither, nothing is played.
     */
    private fun playFromFirstMarkIn() {
        val firstMarkIn = currentBroadcast?.getFirstMarkIn()
        if (firstMarkIn?.timestampISO != null) {
            Timber.d("play from first mark in")
            playFrom(firstMarkIn.timestampISO)
        } else {
            val startFromTimeStamp = currentBroadcast?.streams?.first()?.startISO
            if (startFromTimeStamp != null) {
                playFrom(startFromTimeStamp)
            }
        }
    }

    /**
     * Finds the stream covering the target time and plays it at the offset from that stream's
     * start; for example a stream starting 10:00:00 and a target of 10:05:00 give an offset of
     * 300000 ms. With no covering stream, playback is paused.
     */
    private fun playFrom(playFrom: DateTime) {
        val onDemandStream = currentBroadcast?.getStream(playFrom)
        if (onDemandStream != null) {
            // Recorded before the metadata check so getCurrentOnDemandTimeStamp already resolves
            // to the new time.
            startedFromOnDemandTimeStamp = playFrom
            checkCurrentMetadata(true)
            onDemandStream.startISO?.apply {
                val start = Period(this, playFrom, PeriodType.millis())
                playStream(onDemandStream, start.millis.toLong())
            }
        } else {
            mediaSession.controller.transportControls.pause()
        }
    }

    /**
     * The URL joins the configured prefix with a formatted resource string carrying the loop
     * stream id, the offset in milliseconds and the session id.
     */
    private fun playStream(stream: Stream?, offset: Long) {
        val urlPre = configRepository.getOnDemandPreUrl(this)
        Timber.d("urlPre: $urlPre")
        val urlPost = getString(R.string.on_demand_stream_url_post, stream?.loopStreamId, offset, uniqueSessionId)
        val uri = "$urlPre$urlPost"
        playUrl(uri)
    }

    /**
     * The current mode travels in the extras so the preparer receives it with the URI.
     */
    private fun playUrl(url: String) {
        mediaSession.controller.transportControls.playFromUri(
                Uri.parse(url),
                bundleOf(KEY_BUNDLE_CURRENT_PLAYER_MODE to currentPlayerMode)
        )
    }

    /**
     * The seek is followed by play so a paused episode resumes at the new position.
     */
    private fun seekTo(seekTo: Long) {
        mediaSession.controller.transportControls.run {
            seekTo(seekTo)
            play()
        }
    }

    /**
     * An inner class so the handlers it creates can reach service state through service.
     */
    internal inner class MediaControllerCallback : MediaControllerCompat.Callback() {
        internal val service: MusicService get() = this@MusicService

        /**
         * Handled only once a playback state exists; the handler runs in the main-dispatched
         * service scope.
         */
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            mediaController.playbackState?.let { state ->
                serviceScope.launch {
                    OnMetadataChangedHandler(state, this@MediaControllerCallback).invoke(this)
                }
            }
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            state?.let {
                serviceScope.launch {
                    OnPlaybackStateChangedHandler(state, this@MediaControllerCallback).invoke(this)
                }
            }
        }

        /**
         * Builds a notification only with metadata and a state other than none, then switches
         * between foreground and background depending on whether audio is active.
         */
        internal fun updateNotification(state: PlaybackStateCompat) {
            val updatedState = state.state
            // Skip building a notification when state is "none" or metadata is null.
            val notification = if (mediaController.metadata != null && updatedState != PlaybackStateCompat.STATE_NONE) {
                notificationBuilder.buildNotification(mediaSession.sessionToken)
            } else {
                null
            }
            when (updatedState) {
                // Playing state

                PlaybackStateCompat.STATE_BUFFERING, PlaybackStateCompat.STATE_PLAYING -> {
                    // The noisy receiver and audio manager stay registered only while buffering or
                    // playing.
                    becomingNoisyReceiver.register()
                    playerAudioManager.register()
                    if (notification != null) {
                        // One notification id is used for notify and startForeground, so the same
                        // notification is updated in place.
                        notificationManager.notify(45881, notification)
                        if (!isForegroundService) {
                            // The service is started before startForeground so it outlives
                            // unbinding clients; Android expects startForeground to follow
                            // startForegroundService.
                            ContextCompat.startForegroundService(
                                    applicationContext,
                                    Intent(applicationContext, this@MusicService.javaClass)
                            )
                            startForeground(45881, notification)
                            isForegroundService = true
                        }
                    }
                }
                // Other states

                else -> {
                    becomingNoisyReceiver.unregister()
                    playerAudioManager.unregister(false)
                    if (isForegroundService) {
                        // False keeps the notification visible while the service leaves the
                        // foreground.
                        stopForeground(false)
                        isForegroundService = false

                        // If playback has ended, also stop the service.
                        if (updatedState == PlaybackStateCompat.STATE_NONE) {
                            stopSelf()
                        }
                        // A paused state re-posts the notification so it stays dismissible, while
                        // no notification means it is removed.
                        if (notification != null) {
                            notificationManager.notify(45881, notification)
                        } else {
                            removeNowPlayingNotification()
                        }
                    }
                }
            }
        }
    }

}
