/*
 * Drives MainActivity under Robolectric against the backend and checks what the start of the app
 * produces: the downloaded config filling the stream URLs, consent turned into web cookies,
 * autoplay of the live stream, the QdsInappWrapper session, the bottom-menu tabs with their
 * toolbar, title and mini player, and the measurement paths logged per screen. State is seeded
 * through Koin's global context and static fields before the activity is built, because startup
 * reads it. The second test leaves consent and autoplay unset to check what happens by default.
 */
package at.orf.android

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.webkit.CookieManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.navigation.findNavController
import at.orf.android.gdpr.GdprRepository
import at.orf.android.gdpr.GdprSettings
import at.orf.android.host.Host
import at.orf.android.ondemand.ui.BroadcastsAdapter
import at.orf.android.player.repository.ConfigRepository
import at.orf.android.service.common.MediaSessionConnection
import at.orf.android.service.media.PlayerMode
import at.orf.android.settings.repository.SettingsRepository
import com.google.android.material.bottomnavigation.BottomNavigationView
import de.daltalix.android.qdslib.QdsInappWrapper
import de.daltalix.lib.IOLSession
import de.daltalix.lib.IOLSessionType
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Native graphics mode makes views draw real pixels, which the Host.screenshot calls below
 * capture.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest : AppTest() {

    /**
     * Resolves T from Koin's global context at each call; the reified T lets callers write
     * koin<ConfigRepository>() without passing a class.
     */
    private inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

    @Test
    fun mainScreenLoadsConfigSwitchesTabsTracksAndPlaysLiveWithAutoplay() {
        // Consent with marketing cookies is saved before the activity starts, so the cookie checks
        // below see cookies built from it rather than defaults.
        koin<GdprRepository>().saveSettings(GdprSettings().apply { marketingCookies = true }, true)
        // With autoplay on, the live stream must start without any tap; the second test does not
        // enable it.
        koin<SettingsRepository>().enableAutoPlay(true)
        // The static offer is cleared first, so the later check for "at_a_radiow" can only pass if
        // this run set it, not a value left in the JVM by an earlier test.
        QdsInappWrapper.offer = null
        // A fixed ANDROID_ID makes the hashed client id asserted further down the same on every
        // run.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        Host.bindMusicService(app)

        // setup() takes the activity through create, start, resume and visible, so startup work
        // has begun when it returns.
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()

        // The config is loaded into the stream servers
        assertTrue(Host.waitUntil(5000) { koin<ConfigRepository>().getShoutcastLiveUrl(app) == backend.baseUrl() + "stream/vbg.aac" })
        // Once the wait above has seen the shoutcast URL, the other config URLs are expected to be
        // in place and are checked without waiting.
        assertEquals(backend.baseUrl() + "stream/vbg/playlist.m3u8", koin<ConfigRepository>().getLiveUrl(app))
        assertEquals(backend.baseUrl() + "loopstream/", koin<ConfigRepository>().getOnDemandPreUrl(app))

        // The cookies are set from the consent
        val cookies = CookieManager.getInstance().getCookie("orf.at")
        // Each assertion carries the whole cookie string as its message, so a failure shows what
        // was actually set.
        assertTrue(cookies, cookies.contains("oon-ds-banner-c=closed"))
        assertTrue(cookies, cookies.contains("oon-ds-ads=true"))
        assertTrue(cookies, cookies.contains("oon-sm-activation=permanent"))

        // Autoplay: the live stream starts by itself, half a second after the start
        val session = koin<MediaSessionConnection>()
        // Advancing the main looper by 500 ms runs the delayed autoplay start; the wait then gives
        // playback time to report STATE_PLAYING.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertTrue("live plays", Host.waitUntil { session.playbackState.value?.state == PlaybackStateCompat.STATE_PLAYING })
        assertEquals(PlayerMode.LIVE, session.currentPlayerMode.value)
        // The request log is the failure message; any request path with /stream/vbg shows the
        // player fetched the live stream.
        assertTrue(backend.requests().toString(), backend.requests().any { it.contains("/stream/vbg") })
        Host.screenshot(main, File("target/screens/main_live.png"))

        // The QDS session starts after resuming
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        // Checked only after the looper has run 3 s past resume; clientIds being set marks that
        // the session was started.
        assertTrue(Host.waitUntil(5000) { QdsInappWrapper.clientIds != null })
        assertEquals("at_a_radiow", QdsInappWrapper.offer)
        assertEquals("at", QdsInappWrapper.country)
        // Without Play services the device ids go as their MD5 hex, each byte two digits
        assertEquals("4032af8d61035123906e58e067140cc5", QdsInappWrapper.clientIds["androidId"])

        // The bottom menu switches the five tabs; title, bars and mini player follow the destination
        val bottomNav = main.findViewById<BottomNavigationView>(R.id.bottom_nav_view)
        val toolbar = main.findViewById<Toolbar>(R.id.toolbar)
        val title = main.findViewById<TextView>(R.id.toolbar_title)
        val miniPlayer = main.findViewById<FrameLayout>(R.id.mini_player_container)
        // Selects a tab as a tap would, lets 500 ms of main-looper time run the navigation, then
        // checks the controller landed on the destination with the same id as the menu item.
        fun tab(id: Int) {
            bottomNav.selectedItemId = id
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
            assertEquals(id, main.findNavController(R.id.my_nav_host_fragment).currentDestination?.id)
        }
        // Counts as shown only when visible and not slid away; a VISIBLE player moved off by
        // translationY still counts as hidden.
        fun miniPlayerShown() = miniPlayer.visibility == View.VISIBLE && miniPlayer.translationY == 0f

        // The start destination is the live screen: bottom menu visible, toolbar gone and mini
        // player hidden.
        assertEquals(R.id.live_dest, main.findNavController(R.id.my_nav_host_fragment).currentDestination?.id)
        assertEquals(View.VISIBLE, bottomNav.visibility)
        assertEquals(View.GONE, toolbar.visibility)
        assertFalse(miniPlayerShown())

        // On-demand sets the title even though its toolbar stays gone, while the mini player
        // appears.
        tab(R.id.on_demand_dest)
        assertEquals(main.getString(R.string.on_demand), title.text.toString())
        assertEquals(View.GONE, toolbar.visibility)
        assertTrue(miniPlayerShown())

        tab(R.id.stories_dest)
        assertEquals(main.getString(R.string.stories), title.text.toString())
        assertEquals(View.VISIBLE, toolbar.visibility)
        assertTrue(miniPlayerShown())

        // The mini player is not checked on this tab.
        tab(R.id.video_news_dest)
        assertEquals(main.getString(R.string.video_news), title.text.toString())
        assertEquals(View.VISIBLE, toolbar.visibility)

        tab(R.id.more_dest)
        assertEquals(main.getString(R.string.more), title.text.toString())
        assertEquals(View.VISIBLE, toolbar.visibility)
        assertEquals(View.VISIBLE, bottomNav.visibility)
        // navigationIcon stays null only while the toolbar treats More as top-level; a nested
        // destination would show the Up arrow.
        assertNull("More is a top-level tab: no Up arrow", toolbar.navigationIcon)

        // Returning to live hides the toolbar and mini player again.
        tab(R.id.live_dest)
        assertEquals(View.GONE, toolbar.visibility)
        assertFalse(miniPlayerShown())

        // Each destination logged its ÖWA path in the measurement session
        val paths = IOLSession.getSessionForType(IOLSessionType.OEWA).loggedEvents.map { it.category }
        val base = "RedCont/KulturUndFreizeit/Musik/ta2regradio/vbg/"
        // The filter keeps only paths exactly one segment below base: "player/" leaves one slash,
        // while a deeper one such as "ondemand/sevendays/" leaves two and is dropped. The expected
        // order follows the tab visits, with stories logged as news and video news as today.
        assertEquals(listOf("player", "ondemand", "news", "today", "more", "player").map { "$base$it/" },
            paths.filter { it.startsWith(base) && it.removePrefix(base).count { c -> c == '/' } == 1 })

        // Choosing a broadcast of a day logs that choice, and the player opened for it logs no path of its own
        tab(R.id.on_demand_dest)
        val days = screen(main).findViewById<LinearLayout>(R.id.day_container)
        // The day strip fills asynchronously; seven children are expected before one is clicked.
        assertTrue(Host.waitUntil(5000) { days.childCount == 7 })
        days.getChildAt(1).performClick()
        // The adapter turning into a BroadcastsAdapter marks that the chosen day's broadcasts have
        // loaded.
        assertTrue(Host.waitUntil(2000) { list(main).adapter is BroadcastsAdapter })
        row(list(main), 0).performClick()
        // Choosing a broadcast opens the player on the live destination.
        assertTrue(Host.waitUntil(2000) { destination(main) == R.id.live_dest })
        val last = IOLSession.getSessionForType(IOLSessionType.OEWA).loggedEvents.last().category
        // The last logged event still being the broadcast path shows that opening the player
        // logged nothing after it.
        assertTrue(last, last.startsWith(base + "ondemand/sevendays/broadcast/"))
    }

    @Test
    fun withoutSavedConsentDefaultCookiesAreSetAndWithoutAutoplayNothingPlays() {
        // Requests are counted first, so only those made during this test are checked at the end.
        val requestsBefore = backend.requests().size
        Host.bindMusicService(app)
        Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()

        // No consent was saved, yet the ads and social cookies are set to their defaults.
        val cookies = CookieManager.getInstance().getCookie("orf.at")
        assertTrue(cookies, cookies.contains("oon-ds-ads=true"))
        assertTrue(cookies, cookies.contains("oon-sm-activation=permanent"))
        // Stored without a date, so the consent screens still ask
        assertTrue(koin<GdprRepository>().hasData())
        assertNull(koin<GdprRepository>().getSettings().savedAt)

        // The condition is never true, so this only waits the full 1.5 s for background work; the
        // looper is then advanced past the 500 ms autoplay delay and drained.
        Host.waitUntil(1500) { false }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(koin<MediaSessionConnection>().playbackState.value?.state == PlaybackStateCompat.STATE_PLAYING)
        // Only requests after the start count; none of them may fetch the live stream.
        assertFalse(backend.requests().drop(requestsBefore).any { it.contains("/stream/vbg") })
    }
}
