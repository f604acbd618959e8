/*
 * Drives search end to end: open the on-demand screen, move to search, send a query, then check
 * each row against the hits json() returns for the same query. The expected hits are read before
 * the app starts. Later steps reuse one SearchView, so their order matters: rows are rebound, the
 * query is cleared, a future broadcast is checked under a fixed clock, and a tap finally starts
 * on-demand playback.
 */
package at.orf.android.search

import android.text.Spanned
import android.text.style.ImageSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import at.orf.android.AppTest
import at.orf.android.MainActivity
import at.orf.android.R
import at.orf.android.host.Host
import at.orf.android.player.repository.ConfigRepository
import at.orf.android.search.models.Hit
import at.orf.android.search.ui.SearchAdapter
import com.google.gson.Gson
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import java.net.URLEncoder

class SearchTest : AppTest() {

    /**
     * Runs after every test, even a failed one, so a clock fixed below cannot carry over into
     * other tests that share Joda's clock.
     */
    @After
    fun realTime() {
        DateTimeUtils.setCurrentMillisSystem()
    }

    /**
     * Returns the CharSequence unconverted, so spans such as the ImageSpan on music rows can still
     * be read.
     */
    private fun content(row: View) = row.findViewById<TextView>(R.id.content).text
    private fun time(row: View) = row.findViewById<TextView>(R.id.time).text.toString()

    @Test
    fun searchFromTheOnDemandScreenListsTheHitsAndPlaysOne() {
        val query = "Vorarlberg"
        // The query is URL-encoded to form the request path, and each hit's fields sit under its
        // data object.
        val hits = json("vbg/api/json/current/search?q=" + URLEncoder.encode(query, "UTF-8"))
            .asJsonObject["hits"].asJsonArray.map { it.asJsonObject["data"].asJsonObject }

        Host.bindMusicService(app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val config = GlobalContext.get().get<ConfigRepository>()
        // Navigation waits until the loaded config's on-demand URL starts with backend.baseUrl().
        assertTrue(Host.waitUntil(5000) { config.getOnDemandPreUrl(app)?.startsWith(backend.baseUrl()) == true })
        main.findViewById<View>(R.id.on_demand_dest).performClick()
        assertTrue(Host.waitUntil(2000) { destination(main) == R.id.on_demand_dest })
        screen(main).findViewById<View>(R.id.search).performClick()
        assertTrue(Host.waitUntil(2000) { destination(main) == R.id.search_dest })

        // A query lists the backend's hits, each styled by its kind
        val searchView = screen(main).findViewById<SearchView>(R.id.search_view)
        searchView.setQuery(query, true)
        // The safe cast keeps the wait polling until a SearchAdapter holding every hit is set.
        assertTrue(Host.waitUntil(5000) { (list(main).adapter as? SearchAdapter)?.itemCount == hits.size })
        // Without a Broadcast hit and a hit of type M in the data, two of the branches below would
        // never run.
        assertTrue(hits.any { it["entity"].asString == "Broadcast" } && hits.any { it["type"]?.takeIf { t -> !t.isJsonNull }?.asString == "M" })
        hits.forEachIndexed { i, hit ->
            val row = row(list(main), i)
            val text = content(row).toString()
            // The hit's kind selects the row format: a broadcast shows its title first; an M item
            // shows a leading space, interpreter, title and broadcast title; any other item shows
            // title and broadcast title.
            when {
                hit["entity"].asString == "Broadcast" -> {
                    assertTrue(text, text.startsWith(hit["title"].asString))
                    // The Joda pattern gives the short weekday, the day and the two-digit month.
                    assertEquals(hit.start.toString("EE, d.MM."), time(row))
                }
                hit["type"].asString == "M" -> {
                    assertEquals(" ${hit["interpreter"].asString} - ${hit["title"].asString}\n${hit["broadcast"].asJsonObject["title"].asString}", text)
                    // Exactly one ImageSpan covers index 0, the leading space of the text checked
                    // above.
                    assertEquals(1, (content(row) as Spanned).getSpans(0, 1, ImageSpan::class.java).size)
                    assertEquals(hit.start.toString("EE, d.MM."), time(row))
                }
                else -> {
                    assertEquals("${hit["title"].asString}\n${hit["broadcast"].asJsonObject["title"].asString}", text)
                    // Items show clock time, a space and a newline, then the day, so the newline
                    // is part of the expected text.
                    assertEquals(hit.start.toString("HH:mm \nEE, d.MM."), time(row))
                }
            }
        }

        // Rows rebound to a broadcast of no known state and an item without a title keep nothing of the hits before
        list(main).swapAdapter(SearchAdapter(listOf("Broadcast", "BroadcastItem").map { Gson().fromJson("{data:{entity:$it}}", Hit::class.java) }) {}, false)
        // A condition that is never true turns the wait into a pause while the rows rebind.
        Host.waitUntil(500) { false }
        (0..1).forEach { assertEquals("", content(row(list(main), it)).toString() + time(row(list(main), it))) }

        // An empty query resets the list
        searchView.setQuery("", false)
        // Clearing the text without submitting must empty the adapter.
        assertTrue(Host.waitUntil(2000) { list(main).adapter?.itemCount == 0 })

        // A broadcast still to come is dimmed, and a tap on it neither plays nor leaves the screen
        val today = DateTime.now().toString("yyyyMMdd")
        // indexOfFirst gives -1 if the data holds no such broadcast for today, and hits[evening]
        // then throws.
        val evening = hits.indexOfFirst { it["entity"].asString == "Broadcast" && it["programKey"].asString == "musik" && it["broadcastDay"].asString == today }
        // One second before that broadcast starts, so the app sees it as still to come.
        DateTimeUtils.setCurrentMillisFixed(hits[evening].start.millis - 1000)
        searchView.setQuery(query, true)
        assertTrue(Host.waitUntil(5000) { list(main).adapter?.itemCount == hits.size })
        // Only requests made after this count are checked below.
        val requests = backend.requests().size
        row(list(main), evening).apply { assertEquals(0.5f, alpha) }.performClick()
        Host.waitUntil(1000) { false }
        assertEquals(R.id.search_dest, destination(main))
        // The broadcast's details for today must not be fetched, which shows the tap started
        // nothing.
        assertFalse(backend.requests().drop(requests).any { it.contains("/broadcast/musik/$today") })
        // Real time is back before the next search, so no row is seen as still to come.
        DateTimeUtils.setCurrentMillisSystem()
        searchView.setQuery("", false)

        // A tap on an item plays its broadcast on demand from the item on, and the live screen opens
        searchView.setQuery(query, true)
        assertTrue(Host.waitUntil(5000) { list(main).adapter?.itemCount == hits.size })
        val position = hits.indexOfFirst { it["entity"].asString == "BroadcastItem" && it["isOnDemand"].asBoolean }
        val item = hits[position]
        val broadcast = json("vbg/api/json/current/broadcast/${item["programKey"].asString}/${item["broadcastDay"].asString}").asJsonObject
        // Worked example: an item 12 minutes into its broadcast gives offset 720000 ms.
        val offset = item.start.millis - broadcast.start.millis
        row(list(main), position).performClick()
        assertTrue(Host.waitUntil(2000) { destination(main) == R.id.live_dest })
        // The loopstream id is broadcastDay_programKey, and its offset must be the one computed
        // above.
        assertTrue(Host.waitUntil(10000) {
            backend.requests().any { it.startsWith("GET /loopstream/?channel=vbg&id=${item["broadcastDay"].asString}_${item["programKey"].asString}&offset=$offset&") }
        })
        assertFalse(main.isFinishing)
    }
}
