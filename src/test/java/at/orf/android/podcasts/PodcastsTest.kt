/*
 * Robolectric tests for the podcasts list and podcast detail screens against the backend's podcast
 * JSON. Both tests open Podcasts from More and compare rows with the parsed JSON, then check the
 * backend's request log for the image or audio URLs the app fetched. The detail test plays an
 * episode, pauses it from the mini player, resumes it and plays the last one. whilePlaying moves
 * the main looper on in 50 ms steps while it polls, so the player's position advances during the
 * wait.
 */
package at.orf.android.podcasts

import android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED
import android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.navigation.findNavController
import at.orf.android.AppTest
import at.orf.android.MainActivity
import at.orf.android.R
import at.orf.android.host.Host
import at.orf.android.podcasts.models.Podcast
import at.orf.android.podcasts.ui.PodcastsAdapter
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import java.net.URLEncoder

class PodcastsTest : AppTest() {

    /** Waits until [condition] holds while the device's clock runs on (the player's position follows it). */
    private fun whilePlaying(timeoutMs: Long, condition: () -> Boolean) =
        Host.waitUntil(timeoutMs) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); condition() }

    /** MainActivity with MusicService bound, on More, then Podcasts. */
    private fun podcasts(): MainActivity {
        // Waits for podcasts_dest, because the More tile navigates asynchronously.
        val main = fromMore(R.string.podcasts)
        assertTrue(Host.waitUntil(2000) { destination(main) == R.id.podcasts_dest })
        return main
    }

    @Test
    fun podcastsListShowsEachPodcastAndOpensItsDetail() {
        val podcasts = json("RadioAppBackend/api/v3/vbg/getpodcasts").asJsonArray.map { it.asJsonObject }
        val main = podcasts()

        // Waits until the list holds a PodcastsAdapter with one row per podcast in the JSON.
        assertTrue(Host.waitUntil(5000) { (list(main).adapter as? PodcastsAdapter)?.itemCount == podcasts.size })
        podcasts.forEachIndexed { i, podcast ->
            val image = row(list(main), i).findViewById<ImageView>(R.id.image)
            assertTrue(Host.waitUntil(5000) { image.drawable != null })
            // Request log lines look like "GET /path"; with the prefix removed, the path must end
            // the podcast's image src, so each podcast's image was requested.
            assertTrue(backend.requests().any { podcast["image"].asJsonObject["src"].asString.endsWith(it.removePrefix("GET /")) })
        }
        // A row rebound to a podcast without an image shows none
        val adapter = list(main).adapter
        // Swaps in an adapter with one Podcast parsed from "{}", whose fields keep Gson's
        // defaults, and a click handler that does nothing.
        list(main).swapAdapter(PodcastsAdapter(listOf(Gson().fromJson("{}", Podcast::class.java))) { _, _, _ -> }, false)
        // The condition never holds, so this just waits out 500 ms for the row to rebind.
        Host.waitUntil(500) { false }
        assertNull(list(main).getChildAt(0).findViewById<ImageView>(R.id.image).drawable)
        // Restores the real adapter, so later row lookups see the backend's podcasts.
        list(main).swapAdapter(adapter, false)

        val podcast = podcasts[1]
        row(list(main), 1).performClick()
        assertTrue(Host.waitUntil(2000) { destination(main) == R.id.podcasts_detail_dest })
        val feeds = podcast["feeds"].asJsonArray.map { it.asJsonObject }
        val args = main.findNavController(R.id.my_nav_host_fragment).currentBackStackEntry!!.arguments!!
        // The detail gets the xml feed's URL, the other feed's URL and the info text as navigation
        // arguments; single fails unless each kind occurs exactly once.
        assertEquals(feeds.single { it["kind"].asString == "xml" }["url"].asString, args.getString("feedXmlUrl"))
        assertEquals(feeds.single { it["kind"].asString == "Spotify" }["url"].asString, args.getString("feedSpotifyUrl"))
        assertEquals(podcast["info"].asString, args.getString("info"))
    }

    @Test
    fun detailShowsTheEpisodesAndPlaysPausesAndResumesOne() {
        val podcast = json("RadioAppBackend/api/v3/vbg/getpodcasts").asJsonArray.map { it.asJsonObject }[0]
        val feedUrl = podcast["feeds"].asJsonArray.map { it.asJsonObject }.single { it["kind"].asString == "xml" }["url"].asString
        // The detail JSON is the same endpoint with the xml feed's URL, URL-encoded, as the
        // feedUrl parameter.
        val detail = json("RadioAppBackend/api/v3/vbg/getpodcasts?feedUrl=" + URLEncoder.encode(feedUrl, "UTF-8")).asJsonObject
        val episodes = detail["episodes"].asJsonArray.map { it.asJsonObject }
        val main = podcasts()
        assertTrue(Host.waitUntil(5000) { list(main).adapter is PodcastsAdapter })
        row(list(main), 0).performClick()
        assertTrue(Host.waitUntil(2000) { destination(main) == R.id.podcasts_detail_dest })

        // The header: title, info and image; then each episode with its duration
        assertTrue(Host.waitUntil(5000) { list(main).adapter?.itemCount == episodes.size + 1 })
        val header = row(list(main), 0)
        assertEquals(detail["title"].asString, text(header, R.id.title))
        assertEquals(podcast["info"].asString, text(header, R.id.text))
        assertTrue(Host.waitUntil(5000) { header.findViewById<ImageView>(R.id.image).drawable != null })
        episodes.forEachIndexed { i, episode ->
            val row = row(list(main), i + 1)
            assertEquals(episode["title"].asString, text(row, R.id.title))
            assertEquals(episode["duration"].asString, text(row, R.id.duration))
            // At first no episode is marked as playing.
            assertEquals(View.INVISIBLE, row.findViewById<View>(R.id.playing).visibility)
        }

        // Tapping an episode plays its file as a podcast and marks it playing
        val player = main.playerViewModel
        val episode = episodes[1]
        // Looks the row up again on each call, since the list can rebind or replace the view.
        val playing = { row(list(main), 2).findViewById<TextView>(R.id.playing) }
        row(list(main), 2).performClick()
        // whilePlaying, not plain waitUntil, so the player's state and position can advance.
        assertTrue(whilePlaying(10000) { player.playerState.value?.state == STATE_PLAYING })
        assertTrue(backend.requests().any { episode["url"].asString.endsWith(it.removePrefix("GET /")) })
        assertTrue(Host.waitUntil(2000) { playing().visibility == View.VISIBLE && playing().text == main.getString(R.string.playing) })
        // The playing row hides its play button, and the other episode stays unmarked.
        assertEquals(View.INVISIBLE, row(list(main), 2).findViewById<View>(R.id.play_button).visibility)
        assertEquals(View.INVISIBLE, row(list(main), 1).findViewById<View>(R.id.playing).visibility)

        // A few seconds on, pausing (the mini player's button) shows it paused
        whilePlaying(3000) { false }
        main.findViewById<View>(R.id.mini_player_container).findViewById<View>(R.id.play_button).performClick()
        assertTrue(Host.waitUntil(3000) { player.playerState.value?.state == STATE_PAUSED })
        // A paused episode's label changes from playing to resume.
        assertTrue(Host.waitUntil(2000) { playing().text == main.getString(R.string.resume) })
        val stoppedAt = player.playerState.value!!.position
        assertTrue(stoppedAt > 1000)

        // Tapping it again later resumes where it stopped
        Host.waitUntil(500) { false }
        row(list(main), 2).performClick()
        assertTrue(whilePlaying(10000) { player.playerState.value?.state == STATE_PLAYING })
        // Resuming must not start over; the message shows both positions if it does.
        assertTrue("${player.playerState.value!!.position} from $stoppedAt", player.playerState.value!!.position >= stoppedAt)
        assertTrue(Host.waitUntil(2000) { playing().text == main.getString(R.string.playing) })

        // The last episode scrolls clear of the mini player: a tap on its play button plays it
        val last = row(list(main), episodes.size)
        idle(100)
        // The tap goes through the window, so it reaches the play button only if no other view,
        // such as the mini player, lies on top of it.
        tap(main, last.findViewById(R.id.play_button))
        assertTrue(whilePlaying(10000) { backend.requests().any { episodes.last()["url"].asString.endsWith(it.removePrefix("GET /")) } })
        // Playing from the list keeps the detail screen open.
        assertEquals(R.id.podcasts_detail_dest, destination(main))
    }

    /** A finger's tap on the middle of [view], delivered to the window: the topmost view at that point gets it. */
    private fun tap(main: MainActivity, view: View) {
        // The view's top-left in window coordinates; the tap point is its centre.
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val time = SystemClock.uptimeMillis()
        // DOWN and UP share one time and one point, a tap with no movement.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            main.window.decorView.dispatchTouchEvent(MotionEvent.obtain(time, time, action, at[0] + view.width / 2f, at[1] + view.height / 2f, 0))
        }
        idle(100)
    }
}
