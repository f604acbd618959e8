/*
 * Checks what PlayerViewModel reports (state, mode, current song, player time and position) and
 * which requests reach the backend while the MusicService plays. Expected times and titles are
 * read with json() before startApp. Most on-demand checks go through offsetOf, which notes how
 * many loopstream requests exist, runs a command, and returns the newest offset once the player
 * plays. startApp must run first in every test because it sets player and service, and realTime
 * undoes any clock change afterwards.
 */
package at.orf.android.service

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.support.v4.media.session.PlaybackStateCompat.STATE_NONE
import android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED
import android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING
import androidx.core.app.NotificationCompat
import at.orf.android.AppTest
import at.orf.android.MainActivity
import at.orf.android.host.Host
import at.orf.android.player.PlayerViewModel
import at.orf.android.player.repository.ConfigRepository
import at.orf.android.podcasts.models.Episode
import at.orf.android.podcasts.repository.PodcastRepository
import at.orf.android.podcasts.ui.PodcastDetailViewModel
import at.orf.android.service.common.MediaSessionConnection
import at.orf.android.service.media.MusicService
import at.orf.android.service.media.PlayerMode
import com.google.gson.Gson
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.net.URL
import java.net.URLEncoder

/** Live, on-demand and podcast playback and its interruptions, through PlayerViewModel and the real MusicService, against the stand-in backend. */
class PlaybackTest : AppTest() {

    /**
     * lateinit: reading it before startApp throws.
     */
    private lateinit var player: PlayerViewModel
    /**
     * Kept so a test can destroy the service and watch its playback thread end.
     */
    private lateinit var service: ServiceController<MusicService>

    @After
    fun realTime() {
        DateTimeUtils.setCurrentMillisSystem()
    }

    /** Starts MainActivity with MusicService bound; its PlayerViewModel once MainActivity has loaded the config. */
    private fun startApp() {
        service = Host.bindMusicService(app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val config = GlobalContext.get().get<ConfigRepository>()
        // The player is taken only after the live URL points at the backend, so the playback
        // requests that follow go there.
        assertTrue(Host.waitUntil(5000) { config.getShoutcastLiveUrl(app)!!.startsWith(backend.baseUrl()) })
        player = main.playerViewModel
    }

    /**
     * Every wait here passes clock = true to Host.waitUntil, with 5 s as the default limit.
     */
    private fun waitFor(timeoutMs: Long = 5000, condition: () -> Boolean) = Host.waitUntil(timeoutMs, clock = true, condition = condition)

    /**
     * The expected state is in the message, so a failed wait names it.
     */
    private fun waitForState(state: Int) = assertTrue("state $state", waitFor { player.playerState.value?.state == state })

    /**
     * Offsets in request order; !! fails on a loopstream request that has no offset.
     */
    private fun loopstreamOffsets() = backend.requests().filter { it.startsWith("GET /loopstream/") }
        .map { Regex("offset=(\\d+)").find(it)!!.groupValues[1].toLong() }

    /** The offset (ms) of the loopstream the command starts, once it plays; with the ms that passed meanwhile. */
    private fun offsetOf(command: () -> Unit): Pair<Long, Long> {
        // Counting first means an older request with the same offset cannot satisfy the wait.
        val before = loopstreamOffsets().size
        // Wall time, which DateTimeUtils does not shift, so the elapsed ms stay real while the app
        // clock is offset.
        val start = System.currentTimeMillis()
        command()
        assertTrue(waitFor { loopstreamOffsets().size > before && player.playerState.value?.state == STATE_PLAYING })
        // The elapsed ms bound how far playback may run past a target. Example: 1500 ms between
        // command and playing allow an offset up to 1500 above the computed one.
        return loopstreamOffsets().last() to System.currentTimeMillis() - start
    }

    /**
     * Only live threads with that exact name; a set, so counts before and after can be compared.
     */
    private fun threads(name: String) = Thread.getAllStackTraces().keys.filter { it.name == name && it.isAlive }.toSet()

    /**
     * The yyyyMMdd form read as an Int, like the broadcastDay values.
     */
    private fun yesterday() = DateTime.now().minusDays(1).toString("yyyyMMdd").toInt()

    @Test
    fun liveStreamFollowsTheScheduleAndStopsOnPlayPause() {
        // The last two aired items of today's live schedule, and the broadcast the earlier one belongs to
        val broadcasts = json("vbg/api/json/current/live").asJsonArray.map { it.asJsonObject }
        // All live items in schedule order; the last two are the item before the current one and
        // the current one.
        val (previous, current) = broadcasts.flatMap { it["items"].asJsonArray }.map { it.asJsonObject }.takeLast(2)
        // The last broadcast starting no later than previous is the one it falls in.
        val broadcast = broadcasts.last { !it.start.isAfter(previous.start) }
        startApp()

        player.playLiveStream()
        waitForState(STATE_PLAYING)
        // Live requests the plain stream with a userid, not a loopstream.
        assertTrue(backend.requests().any { it.startsWith("GET /stream/vbg.aac?userid=") })
        assertEquals(PlayerMode.LIVE, player.currentPlayerMode.value)

        // The app's clock 3 s before the current item starts: the earlier item is on air, then the current one
        DateTimeUtils.setCurrentMillisOffset(current.start.millis - 3000 - System.currentTimeMillis())
        assertTrue(waitFor(2500) { player.currentSong.value?.title == previous["title"].asString })
        val song = player.currentSong.value!!
        // Without an interpreter, the subtitle is used as the interpreter.
        assertEquals(previous["interpreter"]?.takeIf { !it.isJsonNull }?.asString ?: previous["subtitle"].asString, song.interpreter)
        assertEquals(broadcast["title"].asString, song.broadcast?.title)
        // Once the 3 s pass, the current item takes over.
        assertTrue(waitFor { player.currentSong.value?.title == current["title"].asString })
        // The timeline shows each of today's aired items once
        val timeline = player.currentSong.value!!.broadcast!!.items!!.map { it.id }
        // An item repeated in the timeline would make distinct() shorter.
        assertEquals(timeline.distinct(), timeline)
        assertTrue(timeline.containsAll(broadcasts.flatMap { it["items"].asJsonArray }.map { it.asJsonObject["id"].asInt }))

        player.playPauseButtonPressed()
        // On live, play/pause ends in STATE_NONE, not in a pause.
        waitForState(STATE_NONE)

        // Another controller's play-from-URI, without extras, plays too
        GlobalContext.get().get<MediaSessionConnection>().transportControls.playFromUri(Uri.parse(backend.baseUrl() + "stream/vbg.aac"), null)
        waitForState(STATE_PLAYING)
        // The service's end releases its player
        val players = threads("ExoPlayer:Playback")
        service.destroy()
        assertTrue(waitFor { threads("ExoPlayer:Playback").size == players.size - 1 })
    }

    @Test
    fun onDemandPlaysFromMarkInItemsAndMovedTimes() {
        val day = yesterday()
        val details = json("vbg/api/json/current/broadcast/morgen/$day").asJsonObject
        val start = details.start
        val items = details["items"].asJsonArray.map { it.asJsonObject }
        startApp()
        // Timer threads that exist before any play; any started later must be gone by the end.
        val timers = threads("TIMER_THREAD")

        // From the first mark-in, which is the broadcast's start
        assertEquals(0L, offsetOf { player.playOnDemandStream("morgen", day) }.first)
        // With only program and day, the broadcast's details are fetched first.
        assertTrue(backend.requests().contains("GET /vbg/api/json/current/broadcast/morgen/$day"))
        assertEquals(PlayerMode.ON_DEMAND, player.currentPlayerMode.value)
        assertTrue(waitFor { player.currentSong.value?.title == items[0]["title"].asString })

        // With an item id, from that item's start; a past item of the timeline from its start
        val item = items[7]
        // The expected offset is the item's start minus the broadcast's start, in ms.
        assertEquals(item.start.millis - start.millis, offsetOf { player.playOnDemandStream("morgen", day, item["id"].asInt) }.first)
        assertTrue(waitFor { player.currentSong.value?.title == item["title"].asString })
        // Index 12 of the timeline the player now holds; its startISO gives the offset the same
        // way.
        val past = player.currentSong.value!!.broadcast!!.items!![12]
        assertEquals(past.startISO!!.millis - start.millis, offsetOf { player.playItem(past) }.first)

        // seekTo, forward, rewind and restart move the stream and the player's time; playFromStart goes back to the mark-in
        val hour = 3_600_000L
        // One hour after start gives offset 3600000.
        assertEquals(hour, offsetOf { player.seekTo(start.plus(hour)) }.first)
        // The player's time must land within 5 s after the target.
        assertTrue(waitFor { player.currentPlayerTime.value?.millis in start.millis + hour..start.millis + hour + 5000 })
        var (offset, passed) = offsetOf { player.forward(30) }
        // Forward 30 s from one hour: the offset lies from 3630000 up to that plus the elapsed ms.
        assertTrue("$offset", offset - (hour + 30_000) in 0..passed)
        assertTrue(waitFor { player.currentPlayerTime.value?.millis in start.millis + offset..start.millis + offset + 5000 })
        // A copy, because the lambda below declares its own offset, which would hide this one.
        val forwarded = offset
        // Rewind 60 s: expected forwarded - 60000, plus at most the elapsed ms.
        offsetOf { player.rewind(60) }.let { (offset, passed) -> assertTrue("$offset", offset - (forwarded - 60_000) in 0..passed) }
        // Back to offset 0, the mark-in.
        assertEquals(0L, offsetOf { player.playFromStart() }.first)

        // play/pause pauses and resumes; restartOnDemand plays on from where it is
        player.playPauseButtonPressed()
        waitForState(STATE_PAUSED)
        // The paused position in ms; restartOnDemand must resume at it or up to the elapsed ms
        // later.
        val paused = player.playerState.value!!.position
        player.playPauseButtonPressed()
        waitForState(STATE_PLAYING)
        offsetOf { player.restartOnDemand() }.let { (offset, passed) -> assertTrue("$offset $paused", offset - paused in 0..passed) }

        // A time no stream covers pauses
        val requests = loopstreamOffsets().size
        player.seekTo(start.minusMinutes(1))
        waitForState(STATE_PAUSED)
        assertEquals(requests, loopstreamOffsets().size)
        // Paused, no metadata timer of the many plays above runs on
        assertTrue(waitFor { (threads("TIMER_THREAD") - timers).isEmpty() })
    }

    @Test
    fun liveTimelineItemAndPlayFromStartSwitchToOnDemand() {
        startApp()
        player.playLiveStream()
        waitForState(STATE_PLAYING)
        // At least two items, so index 1 exists.
        assertTrue(waitFor { player.currentSong.value?.broadcast?.items?.size ?: 0 >= 2 })
        val live = player.currentSong.value!!.broadcast!!
        // A past item of the live timeline plays on demand from its start, in its broadcast's loopstream
        val item = live.items!![1]
        // The item's own broadcast gives the start for its offset, which may differ from the live
        // one.
        val details = json("vbg/api/json/current/broadcast/${item.programKey}/${item.broadcastDay}").asJsonObject
        assertEquals(item.startISO!!.millis - details.start.millis, offsetOf { player.playItem(item) }.first)
        // The id names the item's broadcast as broadcastDay_programKey.
        assertTrue(backend.requests().last { it.startsWith("GET /loopstream/") }.contains("id=${item.broadcastDay}_${item.programKey}&"))
        assertEquals(PlayerMode.ON_DEMAND, player.currentPlayerMode.value)

        // From live, playFromStart plays the broadcast on air from its start
        player.playLiveStream()
        // Both live mode and playing must hold before playFromStart.
        assertTrue(waitFor { player.currentPlayerMode.value == PlayerMode.LIVE && player.playerState.value?.state == STATE_PLAYING })
        // The last live broadcast that has already started is the one on air.
        val onAir = json("vbg/api/json/current/live").asJsonArray.map { it.asJsonObject }.last { !it.start.isAfterNow }
        assertEquals(0L, offsetOf { player.playFromStart() }.first)
        // The loopstream id must name that broadcast's day and program.
        assertTrue(backend.requests().last { it.startsWith("GET /loopstream/") }.contains("id=${onAir["broadcastDay"].asInt}_${onAir["programKey"].asString}&"))
    }

    @Test
    fun podcastEpisodePlaysFromItsOffsetAndResumesWherePaused() {
        // The first feed of the first podcast group; its detail lists the episodes.
        val feed = json("RadioAppBackend/api/v3/vbg/getpodcasts").asJsonArray[0].asJsonObject["feeds"].asJsonArray[0].asJsonObject["url"].asString
        val detail = json("RadioAppBackend/api/v3/vbg/getpodcasts?feedUrl=" + URLEncoder.encode(feed, "UTF-8")).asJsonObject
        // Converted with Gson to the app's Episode model.
        val episode = Gson().fromJson(detail["episodes"].asJsonArray[1], Episode::class.java)
        startApp()
        val podcasts = GlobalContext.get().get<PodcastRepository>()
        // The podcast screen stores a newly clicked episode as the current one
        assertEquals(0L, PodcastDetailViewModel(podcasts).checkAndSetCurrentEpisode(episode))

        // Wall time of the play request, which bounds the paused position below.
        val started = System.currentTimeMillis()
        player.playPodcastEpisode(episode, 20_000)
        waitForState(STATE_PLAYING)
        assertTrue(backend.requests().contains("GET " + URL(episode.url).path))
        // Started 20000 ms in; up to 1 s of play is allowed before the check.
        assertTrue(player.playerState.value!!.position in 20_000..21_000)
        assertEquals(PlayerMode.PODCAST, player.currentPlayerMode.value)
        assertTrue(waitFor { player.currentSong.value?.title == episode.title })
        // A podcast song carries a broadcast titled Podcast.
        assertEquals("Podcast", player.currentSong.value?.broadcast?.title)
        // One second of play, so the paused position moves past 20000.
        waitFor(1000) { false }

        player.playPauseButtonPressed()
        waitForState(STATE_PAUSED)
        val position = player.playerState.value!!.position
        // The position cannot exceed the start offset plus the wall time since the play request.
        assertTrue("$position", position in 20_000..20_000 + System.currentTimeMillis() - started)
        // The repository's current episode takes the paused position.
        assertTrue(waitFor { podcasts.currentEpisode.value?.currentPosition == position })

        // Played again from the podcast screen, the episode resumes there
        val offset = PodcastDetailViewModel(podcasts).checkAndSetCurrentEpisode(episode)
        assertEquals(position, offset)
        player.playPodcastEpisode(episode, offset)
        waitForState(STATE_PLAYING)
        // Resumed at the stored position, allowing up to 1 s of play.
        assertTrue(player.playerState.value!!.position in position..position + 1000)
    }

    @Test
    fun interruptionsStopLiveAndPauseOnDemandWithTheNotificationWhilePlaying() {
        startApp()
        // Robolectric shadows let the test read the posted notifications and the last audio focus
        // request.
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val audioManager = shadowOf(app.getSystemService(Context.AUDIO_SERVICE) as AudioManager)

        player.playLiveStream()
        waitForState(STATE_PLAYING)
        assertTrue(waitFor { player.currentSong.value?.title != null })
        // On failure the message lists every notification's extras and the song title.
        assertTrue("${notifications.allNotifications.map { it.extras }} ${player.currentSong.value?.title}", waitFor { notifications.allNotifications.any { it.extras.getString(NotificationCompat.EXTRA_TITLE) == player.currentSong.value?.title } })
        // Ducked for a moment, live plays on as it is
        val streams = backend.requests().count { it.contains("/stream/vbg") }
        // The focus listener is called directly with the change, as the system would call it.
        audioManager.lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        audioManager.lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        waitFor(1000) { false }
        assertEquals(streams, backend.requests().count { it.contains("/stream/vbg") })
        // Losing audio focus for a while stops live
        audioManager.lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        // A transient loss ends live playback in STATE_NONE.
        waitForState(STATE_NONE)

        // The result is unused; offsetOf only waits until the on-demand stream plays.
        offsetOf { player.playOnDemandStream("morgen", yesterday()) }
        audioManager.lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        // On demand the same loss only pauses, so play/pause can resume.
        waitForState(STATE_PAUSED)
        player.playPauseButtonPressed()
        waitForState(STATE_PLAYING)
        // Headphones unplugged
        app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        waitForState(STATE_PAUSED)
    }
}
