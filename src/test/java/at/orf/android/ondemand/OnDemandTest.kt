/*
 * Robolectric tests of the on-demand tab. onDemandTab opens MainActivity, waits for the config to
 * point at the test backend and taps the tab. Each test then checks the highlights list, the
 * seven-day row and the broadcast lists against JSON read through json. Playback is checked
 * through the backend's request log, as a loopstream request with the expected day, program key
 * and offset, together with the switch to the live destination. One test fixes the Joda clock and
 * one points the backend property at an unreachable address, and realTime undoes both after every
 * test.
 */
package at.orf.android.ondemand

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import at.orf.android.AppTest
import at.orf.android.MainActivity
import at.orf.android.R
import at.orf.android.host.Host
import at.orf.android.ondemand.ui.BroadcastsAdapter
import at.orf.android.ondemand.models.Highlight
import at.orf.android.ondemand.ui.HighlightsAdapter
import at.orf.android.player.repository.ConfigRepository
import at.orf.android.service.media.PlayerMode
import org.joda.time.DateTime
import de.daltalix.lib.IOLSession
import de.daltalix.lib.IOLSessionType
import org.joda.time.DateTimeUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class OnDemandTest : AppTest() {

    /**
     * Joda's clock is set back to system time and the backend property back to the test backend.
     * This is needed because aBroadcastPlaysOnlyOnceItHasBegun fixes the clock and the
     * unreachable-backend test overrides the property.
     */
    @After
    fun realTime() {
        DateTimeUtils.setCurrentMillisSystem()
        System.setProperty("radio.backend", backend.baseUrl())
    }

    /**
     * Formats dates as yyyyMMdd, the form used in day keys, broadcast ids and API paths here.
     */
    private val day = DateTimeFormatter.BASIC_ISO_DATE

    /** MainActivity (MusicService bound, config loaded when [withConfig]) on the on-demand tab, tapped in the bottom menu. */
    private fun onDemandTab(withConfig: Boolean = true): MainActivity {
        Host.bindMusicService(app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The config is awaited until its on-demand prefix starts with the backend URL, so the
        // tab's requests go to the test backend. With an unreachable backend the config never
        // loads, so that wait is skipped.
        if (withConfig) {
            val config = GlobalContext.get().get<ConfigRepository>()
            assertTrue(Host.waitUntil(5000) { config.getOnDemandPreUrl(app)?.startsWith(backend.baseUrl()) == true })
        }
        main.findViewById<View>(R.id.on_demand_dest).performClick()
        assertTrue(Host.waitUntil(2000) { destination(main) == R.id.on_demand_dest })
        return main
    }

    private fun days(main: MainActivity) = screen(main).findViewById<LinearLayout>(R.id.day_container)

    /**
     * Unlike the helper in MessageToOe3Test, this one leaves out hidden views and blank texts, so
     * a broadcast row yields just its visible time and title.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Polls for up to 10 s for a loopstream request whose id joins day and program key with an
     * underscore. The & right after the offset makes the offset match exactly, so offset 0 can't
     * match a request with offset 05.
     */
    private fun played(programKey: String, broadcastDay: String, offset: Long) =
        Host.waitUntil(10000) { backend.requests().any { it.startsWith("GET /loopstream/?channel=vbg&id=${broadcastDay}_$programKey&offset=$offset&") } }

    @Test
    fun onDemandTabListsHighlightsAndDaysAndPlaysAPastBroadcast() {
        // Expected values come from the JSON at the API paths, read through json.
        val highlights = json("vbg/api/json/current/highlights").asJsonArray.map { it.asJsonObject }
        val yesterday = LocalDate.now().minusDays(1)
        // Exactly one day entry must match yesterday's yyyyMMdd key.
        val yesterdaysBroadcasts = json("vbg/api/json/current/broadcasts").asJsonArray.map { it.asJsonObject }
            .single { it["day"].asString == yesterday.format(day) }["broadcasts"].asJsonArray.map { it.asJsonObject }

        val main = onDemandTab()

        // First the highlights, and the seven days, newest first
        assertTrue(Host.waitUntil(5000) { (list(main).adapter as? HighlightsAdapter)?.itemCount == highlights.size })
        highlights.forEachIndexed { i, h ->
            val row = row(list(main), i)
            assertEquals(h["title"].asString, text(row, R.id.title))
            assertEquals(h["text"].asString, text(row, R.id.text))
        }
        assertTrue(Host.waitUntil(5000) { days(main).childCount == 7 })
        // Day labels run from today back six days, formatted d.M. without leading zeros.
        assertEquals((0L..6L).map { LocalDate.now().minusDays(it).format(DateTimeFormatter.ofPattern("d.M.")) },
            (0 until days(main).childCount).map { text(days(main).getChildAt(it), R.id.day_date) })
        assertFalse(screen(main).findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing)

        // A row shown with its image, rebound to a highlight without one, shows none
        val image = { list(main).getChildAt(0).findViewById<ImageView>(R.id.image).drawable }
        assertTrue(Host.waitUntil(5000) { image() != null })
        // A single highlight with null and empty fields replaces the adapter. Passing false to
        // swapAdapter keeps the existing row view for rebinding, so the check shows whether its
        // old image is cleared.
        list(main).swapAdapter(HighlightsAdapter(listOf(Highlight(null, 0, "", "", null, null, null, null, null))) { _, _, _ -> }, false)
        // A fixed 500 ms wait for the rebind; the condition never holds.
        Host.waitUntil(500) { false }
        assertNull(image())

        // Choosing yesterday lists its broadcasts with time and title, the day marked
        days(main).getChildAt(1).performClick()
        assertTrue(Host.waitUntil(2000) { list(main).adapter is BroadcastsAdapter })
        assertEquals(yesterdaysBroadcasts.size, list(main).adapter!!.itemCount)
        // Each row shows only the start time as HH:mm and the title.
        yesterdaysBroadcasts.forEachIndexed { i, b ->
            assertEquals(listOf(DateTime.parse(b["startISO"].asString).toString("HH:mm"), b["title"].asString), texts(row(list(main), i)))
        }
        // Child 1 of the day row is yesterday and child 0 is today; only the chosen one is
        // selected.
        assertTrue(days(main).getChildAt(1).isSelected)
        assertFalse(days(main).getChildAt(0).isSelected)

        // A past broadcast plays on demand from its start and the live screen opens
        val broadcast = yesterdaysBroadcasts[2]
        row(list(main), 2).performClick()
        assertTrue(Host.waitUntil(2000) { destination(main) == R.id.live_dest })
        // A past broadcast chosen from its day list starts at offset 0.
        assertTrue(played(broadcast["programKey"].asString, yesterday.format(day), 0))

        // Back on the tab, once the player reports it, the playing broadcast is marked on its day
        assertTrue(Host.waitUntil(5000) { main.playerViewModel.currentPlayerMode.value == PlayerMode.ON_DEMAND })
        main.findViewById<View>(R.id.on_demand_dest).performClick()
        assertTrue(Host.waitUntil(5000) { days(main).childCount == 7 })
        days(main).getChildAt(1).performClick()
        // Only the playing broadcast's row, index 2, is selected.
        assertTrue(Host.waitUntil(2000) { list(main).adapter is BroadcastsAdapter && row(list(main), 2).isSelected })
        assertFalse(row(list(main), 1).isSelected)
    }

    @Test
    fun aBroadcastPlaysOnlyOnceItHasBegun() {
        val today = LocalDate.now()
        // Today at 19:00 in the default zone, in epoch ms. The two cases below are one second
        // before it and exactly on it.
        val nineteen = today.atTime(LocalTime.of(19, 0)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val main = onDemandTab()
        assertTrue(Host.waitUntil(5000) { days(main).childCount == 7 })
        days(main).getChildAt(0).performClick()
        assertTrue(Host.waitUntil(2000) { list(main).adapter is BroadcastsAdapter })
        // The evening broadcast is found by its title and must appear exactly once.
        val evening = (0 until list(main).adapter!!.itemCount).single { text(row(list(main), it), R.id.title) == "Musik aus Vorarlberg" }

        // A second before 19:00 the evening broadcast is still to come: a tap neither plays nor leaves the screen
        DateTimeUtils.setCurrentMillisFixed(nineteen - 1000)
        // Requests made before this point are skipped by dropping that many entries from the log.
        val requests = backend.requests().size
        row(list(main), evening).performClick()
        Host.waitUntil(1000) { false }
        assertEquals(R.id.on_demand_dest, destination(main))
        assertFalse(backend.requests().drop(requests).any { it.contains("/broadcast/musik/${today.format(day)}") })

        // From 19:00 on it plays
        DateTimeUtils.setCurrentMillisFixed(nineteen)
        // Exactly 19:00 already counts as begun.
        row(list(main), evening).performClick()
        assertTrue(Host.waitUntil(2000) { destination(main) == R.id.live_dest })
        assertTrue(Host.waitUntil(5000) { backend.requests().drop(requests).any { it.contains("/broadcast/musik/${today.format(day)}") } })
    }

    @Test
    fun aHighlightPlaysFromItsFeaturedItem() {
        val highlight = json("vbg/api/json/current/highlights").asJsonArray.map { it.asJsonObject }
            .first { it["entity"].asString == "BroadcastItem" }
        val programKey = highlight["programKey"].asString
        val broadcastDay = highlight["broadcastDay"].asString
        val broadcast = json("vbg/api/json/current/broadcast/$programKey/$broadcastDay").asJsonObject
        val item = broadcast["items"].asJsonArray.map { it.asJsonObject }.single { it["id"].asInt == highlight["id"].asInt }
        // The offset is the item's start minus the broadcast's start, in ms. An item starting 10
        // minutes in gives 600000, the value played expects in the request.
        val offset = DateTime.parse(item["startISO"].asString).millis - DateTime.parse(broadcast["startISO"].asString).millis

        val main = onDemandTab()
        assertTrue(Host.waitUntil(5000) { list(main).adapter is HighlightsAdapter })
        val position = (0 until list(main).adapter!!.itemCount).single { text(row(list(main), it), R.id.title) == highlight["title"].asString }
        row(list(main), position).performClick()

        assertTrue(Host.waitUntil(2000) { destination(main) == R.id.live_dest })
        // A positive offset keeps this test from passing for a broadcast played from its start.
        assertTrue(offset > 0)
        assertTrue(played(programKey, broadcastDay, offset))
    }

    @Test
    fun pullToRefreshReloadsHighlightsAndDays() {
        val main = onDemandTab()
        assertTrue(Host.waitUntil(5000) { list(main).adapter is HighlightsAdapter && days(main).childCount == 7 })
        // Counts of requests ending in /highlights and in /broadcasts, taken as a pair.
        val loads = { backend.requests().count { it.endsWith("/highlights") } to backend.requests().count { it.endsWith("/broadcasts") } }
        val before = loads()
        val firstDay = days(main).getChildAt(0)

        val refresh = screen(main).findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        pull(refresh)
        // The 600 px drag sets the spinner refreshing; the reload itself is started by calling the
        // listener below.
        assertTrue(refresh.isRefreshing)
        // SwipeRefreshLayout tells its listener when the spinner's view animation ends, a frame Robolectric does not draw
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Exactly one more request of each kind is expected.
        assertTrue(Host.waitUntil(5000) { loads() == (before.first + 1) to (before.second + 1) })
        // A new first day view, compared by identity, shows the day row was rebuilt from the
        // reload.
        assertTrue(Host.waitUntil(2000) { !refresh.isRefreshing && days(main).getChildAt(0) !== firstDay })

        // With the days loaded anew, choosing one logs its ÖWA path once
        val events = IOLSession.getSessionForType(IOLSessionType.OEWA).loggedEvents
        val logged = events.size
        days(main).getChildAt(1).performClick()
        Host.waitUntil(500) { false }
        // Only events whose category contains /sevendays/day/ are counted, and choosing a day must
        // add exactly one.
        assertEquals(1, events.drop(logged).count { it.category.contains("/sevendays/day/") })
    }

    @Test
    fun withTheBackendOutOfReachTheScreenSaysSoAndStopsLoading() {
        // Nothing listens on port 1 of the loopback address, so every backend request fails;
        // realTime resets the property afterwards.
        System.setProperty("radio.backend", "http://127.0.0.1:1/")
        // The config can't load from there, so its wait is skipped.
        val main = onDemandTab(withConfig = false)
        assertTrue(Host.waitUntil(5000) { main.findViewById<TextView>(R.id.snackbar_text)?.text == main.getString(R.string.no_network) })
        assertTrue(Host.waitUntil(2000) { !screen(main).findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing })
        // No adapter at all counts as zero items.
        assertEquals(0, list(main).adapter?.itemCount ?: 0)
        assertEquals(0, days(main).childCount)
    }

    /** A finger pulling the list down from its top. */
    private fun pull(view: View) {
        // Down at y 10, then ten moves of 60 px each, 16 ms apart, reaching y 610, then up there
        // at 200 ms. This is a 600 px pull from the top, along the middle of the view's width.
        val time = android.os.SystemClock.uptimeMillis()
        val x = view.width / 2f
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, x, 10f, 0))
        for (step in 1..10) {
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + step * 16, android.view.MotionEvent.ACTION_MOVE, x, 10f + step * 60, 0))
        }
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 200, android.view.MotionEvent.ACTION_UP, x, 610f, 0))
    }
}
