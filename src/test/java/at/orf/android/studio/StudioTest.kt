/*
 * Tests that the studio screen shows the title and moderator of the broadcast on air now, worked
 * out from the backend's live JSON with the same clock the test reads. It then checks that the
 * screen's view model loads the live schedule again while the screen stays shown.
 */
package at.orf.android.studio

import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import at.orf.android.api.Status
import at.orf.android.AppTest
import at.orf.android.MainActivity
import at.orf.android.R
import at.orf.android.host.Host
import com.google.gson.JsonParser
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import java.net.URL

class StudioTest : AppTest() {

    @Test
    fun studioShowsTheLiveBroadcastAndRefreshesIt() {
        Host.bindMusicService(app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findNavController(R.id.my_nav_host_fragment).navigate(R.id.studio_dest)
        // Safe calls are needed because the title view may not exist yet while the screen is still
        // being created.
        assertTrue(Host.waitUntil(5000) { main.findViewById<TextView>(R.id.studio_broadcast_title)?.text?.isNotEmpty() == true })
        val title = main.findViewById<TextView>(R.id.studio_broadcast_title)

        val now = DateTime.now()
        // Picks the first entry with start <= now < end; `first` throws if nothing in the schedule
        // is on air.
        val onAir = JsonParser.parseString(URL(backend.baseUrl() + "vbg/api/json/current/live").readText()).asJsonArray
            .map { it.asJsonObject }
            .first { !DateTime.parse(it["startISO"].asString).isAfter(now) && DateTime.parse(it["endISO"].asString).isAfter(now) }
        assertEquals(onAir["title"].asString, title.text.toString())
        assertEquals(onAir["moderator"].asString, main.findViewById<TextView>(R.id.studio_broadcast_moderator).text.toString())

        // Refreshed every LIVE_CALL_TIMER_PERIOD (30 s) while shown: the screen's view model loads the live schedule again
        val studio = main.supportFragmentManager.findFragmentById(R.id.my_nav_host_fragment)!!.childFragmentManager.fragments[0]
        var loads = 0
        // The model comes from the fragment's ViewModelStore, and the counter rises on each
        // LOADING emission, that is, each new load.
        ViewModelProvider(studio).get(StudioViewModel::class.java).liveBroadcasts.observeForever { if (it.status == Status.LOADING) loads++ }
        // 32 s covers one 30 s period plus a margin.
        assertTrue(Host.waitUntil(32000) { loads > 0 })
        // The backend serves the same schedule, so the title stays the same after the refresh.
        assertEquals(onAir["title"].asString, title.text.toString())
    }
}
