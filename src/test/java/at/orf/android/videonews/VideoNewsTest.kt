/*
 * Tests for video news. The tab, and a screen opened by a push, list an area's news as the backend
 * serves them, and tapping a row opens VideoActivity with that video's URL. VideoActivity loads
 * its page with JavaScript and DOM storage, exposes an "orfonapp" JavaScript interface and opens
 * links outside. With no URL given, it builds a livecam URL from whichever extra it receives.
 * `main` and `video` build activities with setup(), and `loaded` returns the first URL the WebView
 * was given.
 */
package at.orf.android.videonews

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import at.orf.android.AppTest
import at.orf.android.MainActivity
import at.orf.android.R
import at.orf.android.host.Host
import at.orf.android.video.EPISODE_ID
import at.orf.android.video.PARAMS
import at.orf.android.video.SEGMENT_ID
import at.orf.android.video.URL
import at.orf.android.video.VOD
import at.orf.android.video.VideoActivity
import at.orf.android.videonews.ui.VideoNewsAdapter
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class VideoNewsTest : AppTest() {

    /**
     * The livecam page that every URL built from an extra starts with.
     */
    private val livecam = "https://appfeeds.example/RadioAppBackend/Content/Live/oe3livecam.html"

    /**
     * With a null intent, Robolectric builds the activity with its default intent.
     */
    private fun main(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /** The screen lists [area]'s video news as the backend serves them: title, day and date, image. */
    private fun assertListed(main: MainActivity, area: String?) {
        // A null area requests the list without a query, which is the default area's list.
        val news = json("RadioAppBackend/api/v3/vbg/videonews" + (area?.let { "?area=$it" } ?: "")).asJsonArray.map { it.asJsonObject }
        assertTrue(news.isNotEmpty())
        // The area's own list, not the default area's that the screen loads first
        assertTrue(Host.waitUntil(5000) { (list(main).adapter as? VideoNewsAdapter)?.itemCount == news.size &&
            list(main).findViewHolderForAdapterPosition(0)?.itemView?.let { text(it, R.id.title) } == news[0]["title"].asString })
        news.forEachIndexed { i, n ->
            val row = row(list(main), i)
            val date = DateTime.parse(n["date"].asString)
            assertEquals(n["title"].asString, text(row, R.id.title))
            // The date shows the day name cut to two letters, such as "Mo", then the date as
            // dd.MM.yyyy, both in the default locale.
            assertEquals(date.toString("EE").take(2) + " " + date.toString("dd.MM.yyyy"), text(row, R.id.date))
            assertTrue(Host.waitUntil(5000) { row.findViewById<ImageView>(R.id.image).drawable != null })
        }
    }

    @Test
    fun videoNewsTabListsTheAreasNewsAndATapOpensTheVideo() {
        Host.bindMusicService(app)
        val main = main()
        main.findViewById<View>(R.id.video_news_dest).performClick()
        assertTrue(Host.waitUntil(2000) { destination(main) == R.id.video_news_dest })
        assertListed(main, null)
        // The default list must have been requested without an area query.
        assertTrue(backend.requests().any { it.endsWith("/videonews") })

        // A push for "kompakt ... suedtirol" opens the screen for that area
        val pushed = main(Intent(app, MainActivity::class.java).putExtra("category", "kompakt_suedtirol"))
        assertTrue(Host.waitUntil(2000) { destination(pushed) == R.id.video_news_dest })
        assertListed(pushed, "suedtirol")

        // A tap opens VideoActivity with the video's URL
        val url = json("RadioAppBackend/api/v3/vbg/videonews?area=suedtirol").asJsonArray[1].asJsonObject["videoUrl"].asString
        row(list(pushed), 1).performClick()
        val started = shadowOf(pushed).nextStartedActivity
        assertEquals(VideoActivity::class.java.name, started.component?.className)
        assertEquals(url, started.getStringExtra(URL))
    }

    private fun video(vararg extras: Pair<String, String>): VideoActivity {
        val intent = Intent(app, VideoActivity::class.java)
        // Each pair becomes a string extra.
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        return Robolectric.buildActivity(VideoActivity::class.java, intent).setup().get()
    }

    private fun loaded(activity: VideoActivity): String? {
        val webView = activity.findViewById<WebView>(R.id.web_view)
        // The wait's result is ignored: if nothing loads within 5 s, null is returned and the
        // caller's equality check fails.
        Host.waitUntil(5000) { shadowOf(webView).lastLoadedUrl != null }
        return shadowOf(webView).lastLoadedUrl
    }

    @Test
    fun videoActivityLoadsThePageWithItsSettingsAndOpensLinksOutside() {
        val url = json("RadioAppBackend/api/v3/vbg/videonews").asJsonArray[0].asJsonObject["videoUrl"].asString
        val activity = video(URL to url)
        val webView = activity.findViewById<WebView>(R.id.web_view)

        assertEquals(url, loaded(activity))
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        // The page asks "orfonapp" for the advertising id: this device has none
        val orfonapp = shadowOf(webView).getJavascriptInterface("orfonapp")!!
        // getAdvertisingId is called by reflection, with isAccessible set so that the call also
        // works if the class is not public; on this device it returns null.
        assertNull(orfonapp.javaClass.getMethod("getAdvertisingId").apply { isAccessible = true }.invoke(orfonapp))

        // A link from the page opens outside
        val link = "https://radio.example/story"
        // The link is handled, and it is opened as ACTION_VIEW with the same Uri.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, link))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse(link), started.data)

        // The picture-in-picture control shows (the system supports it)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.toggle_pip).visibility)
    }

    @Test
    fun videoActivityLoadsTheLivecamPageForEachExtra() {
        // Each extra gives its own URL shape: segment gives #/segment/id, episode gives
        // #/episode/id, vod gives ?vod#id, and params is appended after # as given. With no extra,
        // the bare page loads.
        assertEquals("$livecam#/segment/12", loaded(video(SEGMENT_ID to "12")))
        assertEquals("$livecam#/episode/34", loaded(video(EPISODE_ID to "34")))
        assertEquals("$livecam?vod#56", loaded(video(VOD to "56")))
        assertEquals("$livecam#/live/7", loaded(video(PARAMS to "/live/7")))
        assertEquals(livecam, loaded(video()))
        // The segment comes before the episode
        assertEquals("$livecam#/segment/12", loaded(video(EPISODE_ID to "34", SEGMENT_ID to "12")))
    }
}
