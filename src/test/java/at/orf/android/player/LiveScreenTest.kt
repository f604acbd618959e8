/*
 * Robolectric tests that drive MainActivity against the backend's live schedule and check the live
 * screen, its timeline, on-demand playback through the seek bar, the music popup limit, the mini
 * player and the song info screen. Each test reads the day's broadcasts as JSON and calls
 * playLive, which shifts the Joda clock to one second after a chosen item starts and presses play
 * before any view is checked. realTime undoes that clock shift after every test. timelineRow and
 * drag act as a user's scrolling and thumb drags. The expected values come from the same JSON the
 * app loads.
 */
package at.orf.android.player

import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.support.v4.media.session.PlaybackStateCompat
import android.widget.ProgressBar
import at.orf.android.favorites.repository.FavoritesRepository
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.AppTest
import at.orf.android.MainActivity
import at.orf.android.R
import at.orf.android.host.Host
import at.orf.android.player.repository.ConfigRepository
import at.orf.android.player.ui.PlayerItemViewHolder
import at.orf.android.player.ui.seekbar.IndicatorSeekBar
import at.orf.android.service.media.PlayerMode
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.net.URL

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LiveScreenTest : AppTest() {

    /**
     * Resets Joda's clock after each test; without it, the offset that playLive sets would carry
     * into later tests in the same JVM.
     */
    @After
    fun realTime() {
        DateTimeUtils.setCurrentMillisSystem()
    }

    /**
     * Parses the endISO field of a broadcast or item into a DateTime; fails if the field is
     * absent.
     */
    private val JsonObject.end get() = DateTime.parse(get("endISO").asString)
    /**
     * Yields null both for a missing field and for a JSON null, so callers can fall back with ?:,
     * as the interpreter-or-subtitle checks do.
     */
    private fun JsonObject.string(name: String) = get(name)?.takeIf { !it.isJsonNull }?.asString

    /** Today's live schedule of the stand-in backend. */
    private fun liveBroadcasts() = JsonParser.parseString(URL(backend.baseUrl() + "vbg/api/json/current/live").readText())
        .asJsonArray.map { it.asJsonObject }

    /** MainActivity from the launcher's start, on the live screen, with the app's clock 1 s into [item]; plays live with the play button. */
    private fun playLive(item: JsonObject): MainActivity {
        // The offset is target minus real now, so the app's DateTime.now() reads item.start plus 1
        // s: the item is on air and the item before it has ended.
        DateTimeUtils.setCurrentMillisOffset(item.start.millis + 1000 - System.currentTimeMillis())
        // Binds the music service before the activity is built, so the play button has a service
        // to drive.
        Host.bindMusicService(app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val config = GlobalContext.get().get<ConfigRepository>()
        // Play is pressed only once the config repository returns a live URL that starts with the
        // backend's base URL.
        assertTrue(Host.waitUntil(5000) { config.getShoutcastLiveUrl(app)!!.startsWith(backend.baseUrl()) })
        main.findViewById<View>(R.id.play_pause_button).performClick()
        // The title switches to the item's title only when the app has matched the shifted clock
        // to this item.
        assertTrue(Host.waitUntil(10000) { main.findViewById<TextView>(R.id.title)?.text?.toString() == item.string("title") })
        assertTrue(Host.waitUntil(10000) { main.playerViewModel.playerState.value?.state == PlaybackStateCompat.STATE_PLAYING })
        return main
    }

    /** The timeline's row at [index], scrolled to as a user would. */
    private fun timelineRow(timeline: RecyclerView, index: Int): View {
        // The row is found through a view holder, which RecyclerView creates only for positions it
        // has laid out.
        var row: View? = null
        assertTrue(Host.waitUntil(3000) {
            // Scrolls again on every poll and idles so that layout can run; the loop gives up
            // after 3 s and the assertion fails.
            timeline.scrollToPosition(index)
            idle(100)
            row = timeline.findViewHolderForAdapterPosition(index)?.itemView
            row != null
        })
        // Non-null here, because the assertion above passed only after row was set.
        return row!!
    }

    @Test
    fun liveScreenShowsSongBroadcastModeratorTimelineAndCover() {
        val broadcasts = liveBroadcasts()
        // The day's last item across all broadcasts; playLive puts it on air, so the timeline
        // should scroll to the end.
        val item = broadcasts.flatMap { it["items"].asJsonArray }.map { it.asJsonObject }.last()
        // The latest broadcast that starts no later than the item, i.e. the broadcast the item
        // belongs to.
        val broadcast = broadcasts.last { !it.start.isAfter(item.start) }
        val main = playLive(item)

        // The artist line shows the interpreter, or the subtitle when the item has no interpreter.
        assertEquals(item.string("interpreter") ?: item.string("subtitle"), main.findViewById<TextView>(R.id.interpret).text.toString())
        // The cover title joins the broadcast's title and its start day in the pattern "title ·
        // dd.MM.".
        assertEquals("${broadcast.string("title")} · ${broadcast.start.toString("dd.MM.")}",
            main.findViewById<TextView>(R.id.broadcast_cover_title).text.toString())
        assertEquals(broadcast.string("title"), main.findViewById<TextView>(R.id.broadcast_title).text.toString())
        assertEquals(broadcast.string("moderator"), main.findViewById<TextView>(R.id.broadcast_moderator).text.toString())
        // Timeline: the day's items, scrolled to the one on air
        val timeline = main.findViewById<RecyclerView>(R.id.recycler_view)
        // Lets the timeline lay out and scroll before positions are read.
        idle(100)
        val manager = timeline.layoutManager as LinearLayoutManager
        val last = timeline.adapter!!.itemCount - 1
        // The adapter lists the items of all the day's broadcasts in one flat list, so its size is
        // the sum of the broadcasts' item counts.
        assertEquals(broadcasts.sumOf { it["items"].asJsonArray.size() }, last + 1) // each of the day's items once
        // The last position lies inside the visible range, so the timeline has scrolled to the
        // item on air.
        assertTrue(manager.findFirstVisibleItemPosition() <= last && last <= manager.findLastVisibleItemPosition())
        assertEquals(item.string("title"), timeline.findViewHolderForAdapterPosition(last)!!.itemView.findViewById<TextView>(R.id.title).text.toString())
        // An item of a type the app doesn't know shows in the default colour
        val unknown = main.playerViewModel.currentSong.value!!.broadcast!!.items!!.last().copy(type = "XY")
        // A fresh view holder on the timeline, with a click handler that does nothing, binds only
        // that item; the live list stays as it is.
        val row = PlayerItemViewHolder.create(timeline) {}.apply { bind(unknown) }.itemView
        assertEquals(app.getColor(R.color.itemDefault), (row.background as ColorDrawable).color)
        // Live mode: no live, rewind or forward buttons, no seek bar
        assertEquals(View.GONE, main.findViewById<Button>(R.id.live_button).visibility)
        assertEquals(View.INVISIBLE, main.findViewById<ImageButton>(R.id.rewind_button).visibility)
        assertEquals(View.GONE, main.findViewById<IndicatorSeekBar>(R.id.seek_bar).visibility)
        // The moderator's image and the cover from liveRadioInfo
        assertTrue(Host.waitUntil(5000) {
            // Waits until both the moderator's image and the cover have loaded; both start out
            // without a drawable.
            main.findViewById<ImageView>(R.id.moderator_image).drawable != null && main.findViewById<ImageView>(R.id.image).drawable != null
        })
        // The cover's source shows up as a request to liveRadioInfo in the backend's log.
        assertTrue(backend.requests().any { it.contains("/liveRadioInfo") })
        // Writes the rendered screen to a file; native graphics mode makes the pixels real.
        Host.screenshot(main, File("target/screens/live.png"))
    }

    @Test
    fun pastItemsPlayOnDemandAndTheSeekBarSeeksOrReturnsToLive() {
        val broadcasts = liveBroadcasts()
        val items = broadcasts.flatMap { it["items"].asJsonArray }.map { it.asJsonObject }
        // Puts the day's last item on air, so earlier items of the same broadcast lie in the past.
        val main = playLive(items.last())
        val player = main.playerViewModel
        val timeline = main.findViewById<RecyclerView>(R.id.recycler_view)
        // The on-air broadcast's latest playable item: on demand, spoken, started over 2 minutes ago
        val onAir = broadcasts.last { !it.start.isAfterNow }
        // Its last item that is not of type "M" and started more than 2 minutes ago. Music items
        // open a popup instead of playing, and 2 minutes leave room to seek.
        val past = onAir["items"].asJsonArray.map { it.asJsonObject }
            .last { it["type"].asString != "M" && it.start.isBefore(DateTime.now().minusMinutes(2)) }
        // Works as a timeline position because the timeline lists items in the same flat order
        // (see the first test).
        val index = items.indexOf(past)
        timelineRow(timeline, index).performClick()
        // Tapping a past item switches the player to ON_DEMAND and shows that item's title.
        assertTrue(Host.waitUntil(10000) { player.currentPlayerMode.value == PlayerMode.ON_DEMAND && main.findViewById<TextView>(R.id.title).text.toString() == past.string("title") })
        // On-demand audio comes from a loopstream request, unlike the live stream.
        assertTrue(Host.waitUntil(5000) { backend.requests().any { it.startsWith("GET /loopstream") } })
        // On demand: live, rewind and forward buttons and the seek bar over the broadcast
        assertEquals(View.VISIBLE, main.findViewById<Button>(R.id.live_button).visibility)
        assertEquals(View.VISIBLE, main.findViewById<ImageButton>(R.id.fast_rewind_button).visibility)
        assertEquals(View.VISIBLE, main.findViewById<ImageButton>(R.id.forward_button).visibility)
        val seekBar = main.findViewById<IndicatorSeekBar>(R.id.seek_bar)
        assertEquals(View.VISIBLE, seekBar.visibility)
        // The seek bar's start and end labels show the broadcast's bounds as HH:mm.
        assertEquals(onAir.start.toString("HH:mm"), main.findViewById<TextView>(R.id.start_time).text.toString())
        assertEquals(onAir.end.toString("HH:mm"), main.findViewById<TextView>(R.id.end_time).text.toString())

        // Dragging back to the broadcast's first minutes seeks there
        val loops = backend.requests().count { it.startsWith("GET /loopstream") }
        // Drags to 1% of the track, near the broadcast's start.
        drag(seekBar, 0.01f)
        // Treats the seek bar's progress as milliseconds from the broadcast's start; e.g. progress
        // 108000 gives a target 108 s after start.
        val target = onAir.start.millis + seekBar.progress.toLong()
        assertTrue(Host.waitUntil(5000) { backend.requests().count { it.startsWith("GET /loopstream") } > loops })
        // The player's time must land 0–10 s past the target; playback moves it on while the test
        // waits.
        assertTrue(Host.waitUntil(5000) { player.currentPlayerTime.value?.let { it.millis - target in 0L..10_000L } == true })
        // Dragging past now returns to live
        drag(seekBar, 1f)
        assertTrue(Host.waitUntil(10000) { player.currentPlayerMode.value == PlayerMode.LIVE })
        assertEquals(View.GONE, main.findViewById<Button>(R.id.live_button).visibility)
    }

    /** A user's drag of the seek bar's thumb to [fraction] of its track. */
    private fun drag(seekBar: IndicatorSeekBar, fraction: Float) {
        // An 8 dp thumb inset in pixels; at density 2 that is 16 px.
        val thumb = 8 * seekBar.resources.displayMetrics.density
        // Maps the fraction linearly onto the track between paddings and thumb insets. With width
        // 1000, padding 20 each side and density 2: x = 20 + 16 + (1000 − 40 − 32) × 0.01 = 45.28.
        val x = seekBar.paddingLeft + thumb + (seekBar.width - seekBar.paddingLeft - seekBar.paddingRight - 2 * thumb) * fraction
        val y = seekBar.height / 2f
        val time = android.os.SystemClock.uptimeMillis()
        // DOWN, MOVE and UP share one down time and one point, 50 ms apart, so the bar sees a
        // press that ends where it began.
        seekBar.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, x, y, 0))
        seekBar.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 50, android.view.MotionEvent.ACTION_MOVE, x, y, 0))
        seekBar.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 100, android.view.MotionEvent.ACTION_UP, x, y, 0))
        // Gives the seek bar's listeners time to react before the caller checks the player.
        idle(100)
    }

    @Test
    fun musicItemShowsThePopupAtMostFiveTimes() {
        val items = liveBroadcasts().flatMap { it["items"].asJsonArray }.map { it.asJsonObject }
        val main = playLive(items.last())
        val timeline = main.findViewById<RecyclerView>(R.id.recycler_view)
        // The last music item; its row opens the popup rather than playing.
        val index = items.indexOfLast { it["type"].asString == "M" }
        val row = timelineRow(timeline, index)
        // Each of the five taps must show the popup. Dismissing and resetting the shadow leaves
        // getLatestAlertDialog null until a new dialog appears.
        repeat(5) {
            row.performClick()
            idle(100)
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            assertTrue(dialog.isShowing)
            assertEquals(main.getString(R.string.music_popup_text), shadowOf(dialog).message.toString())
            dialog.dismiss()
            ShadowAlertDialog.reset()
        }
        // The sixth tap shows nothing, so the app counts the popups it has shown.
        row.performClick()
        idle(100)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // The favourites list shows it always
        main.playerViewModel.showMusicPopup(main, true, R.string.music_favorites_popup_text)
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun miniPlayerOnOtherScreensOpensTheLiveScreen() {
        val broadcasts = liveBroadcasts()
        val item = broadcasts.flatMap { it["items"].asJsonArray }.map { it.asJsonObject }.last()
        val broadcast = broadcasts.last { !it.start.isAfter(item.start) }
        val main = playLive(item)
        val container = main.findViewById<View>(R.id.mini_player_container)
        // Visible with zero translation; the container can be visible yet shifted off screen.
        fun shown() = container.visibility == View.VISIBLE && container.translationY == 0f
        idle(500)
        // On the live screen the mini player stays hidden.
        assertFalse(shown()) // not on the live screen

        main.findViewById<View>(R.id.more_dest).performClick()
        idle(500)
        assertTrue(shown())
        fun text(id: Int) = container.findViewById<TextView>(id).text.toString()
        // The mini player's broadcast line ends with " • " so the song title can follow it.
        assertEquals("${broadcast.string("title")} \u2022 ", text(R.id.mp_broadcast_title))
        assertEquals(item.string("title"), text(R.id.title))
        assertEquals(item.string("interpreter") ?: item.string("subtitle"), text(R.id.interpret))
        assertEquals(View.VISIBLE, container.findViewById<View>(R.id.mp_title_live).visibility)
        assertEquals(View.GONE, container.findViewById<View>(R.id.mp_live_button).visibility)
        // Percent of the broadcast elapsed, with integer division; e.g. 30 minutes into a
        // 120-minute broadcast gives 3000 / 120 = 25.
        val expected = ((DateTime.now().millis - broadcast.start.millis) * 100 / (broadcast.end.millis - broadcast.start.millis)).toInt()
        // Accepts the computed value or one less, for rounding and for a bar set slightly earlier.
        assertTrue(Host.waitUntil(3000) { container.findViewById<ProgressBar>(R.id.progress_bar).progress in expected - 1..expected })
        Host.screenshot(main, File("target/screens/mini_player.png"))

        // Play/pause stops the live stream
        container.findViewById<View>(R.id.play_button).performClick()
        // For live, the play button stops playback (state NONE) rather than pausing it.
        assertTrue(Host.waitUntil(5000) { main.playerViewModel.playerState.value?.state == PlaybackStateCompat.STATE_NONE })

        // Tapping it opens the live screen
        container.findViewById<View>(R.id.mini_player_root).performClick()
        idle(500)
        // Tapping the mini player goes back to live_dest, where it hides again.
        assertEquals(R.id.live_dest, main.findNavController(R.id.my_nav_host_fragment).currentDestination?.id)
        assertFalse(shown())
    }

    @Test
    fun songInfoShowsSharesVotesAndSavesTheSong() {
        // The last music item, whose info screen has share, votes and favourite.
        val song = liveBroadcasts().flatMap { it["items"].asJsonArray }.map { it.asJsonObject }.last { it["type"].asString == "M" }
        val main = playLive(song)
        // Tapping the title on the live screen opens info_dest.
        main.findViewById<TextView>(R.id.title).performClick()
        idle(500)
        assertEquals(R.id.info_dest, main.findNavController(R.id.my_nav_host_fragment).currentDestination?.id)
        assertEquals(song.string("title"), main.findViewById<TextView>(R.id.toolbar_title).text.toString())
        // The info screen's view, taken from the nav host's child fragments.
        val info = main.supportFragmentManager.findFragmentById(R.id.my_nav_host_fragment)!!.childFragmentManager.fragments[0].requireView()
        assertEquals(song.string("title"), info.findViewById<TextView>(R.id.title).text.toString())
        assertEquals(song.string("interpreter"), info.findViewById<TextView>(R.id.interpret).text.toString())
        // Waits until the cover is no longer the logo placeholder, i.e. the song's own cover has
        // loaded.
        assertTrue(Host.waitUntil(5000) { info.findViewById<ImageView>(R.id.cover).drawable?.let { shadowOf(it).createdFromResId != R.drawable.logo } == true })

        info.findViewById<Button>(R.id.share).performClick()
        // Share starts a chooser that wraps an intent with "interpreter - title" as its text.
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("${song.string("interpreter")} - ${song.string("title")}",
            chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))

        // The resource id of a button's left drawable, which shows its state.
        fun icon(id: Int) = shadowOf(info.findViewById<Button>(id).compoundDrawables[0]).createdFromResId
        info.findViewById<Button>(R.id.vote_up).performClick()
        // Each vote turns its thumb icon into the filled one.
        assertEquals(R.drawable.ic_thumbs_up_filled_3x, icon(R.id.vote_up))
        info.findViewById<Button>(R.id.vote_down).performClick()
        assertEquals(R.drawable.ic_thumbs_down_filled_3x, icon(R.id.vote_down))

        val favorites = GlobalContext.get().get<FavoritesRepository>()
        val id = song["id"].asInt
        assertEquals(R.drawable.ic_favorite_3x, icon(R.id.favorite))
        info.findViewById<Button>(R.id.favorite).performClick()
        // The first tap stores the song's id as the only favourite and fills the heart; the second
        // removes it again.
        assertEquals(listOf(id), favorites.getFavorites().map { it.id })
        assertEquals(R.drawable.ic_favorite_filled_3x, icon(R.id.favorite))
        Host.screenshot(main, File("target/screens/song_info.png"))
        info.findViewById<Button>(R.id.favorite).performClick()
        assertTrue(favorites.getFavorites().isEmpty())
        assertEquals(R.drawable.ic_favorite_3x, icon(R.id.favorite))
    }
}
