/*
 * Tests for the stories tab's WebView. It loads the backend frontpage, keeps links on the portal's
 * host inside, and enables back and next from the page history. Other hosts, mailto and tel links
 * leave through intents, pull-to-refresh reloads the page, and of a page's permission request only
 * protected media is granted. The shadow WebView records loaded URLs and counts of back, forward
 * and reload calls without running pages, so the tests call the client callbacks directly and
 * report finished pages by hand.
 */
package at.orf.android.stories

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.navigation.findNavController
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import at.orf.android.AppTest
import at.orf.android.MainActivity
import at.orf.android.R
import at.orf.android.host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

class StoryTest : AppTest() {

    @Test
    fun storiesTabLoadsThePortalAndRoutesLinks() {
        Host.bindMusicService(app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Clicking the bottom-navigation item opens the tab the way a user would.
        main.findViewById<View>(R.id.stories_dest).performClick()
        idle(500)
        val webView = main.findViewById<WebView>(R.id.web_view)
        val frontpage = shadowOf(webView).lastLoadedUrl
        assertEquals("${backend.baseUrl()}RadioAppBackend/api/v3/vorarlberg//Frontpage", frontpage)
        assertTrue(webView.settings.javaScriptEnabled)
        // A real connection checks that the test backend actually serves the frontpage URL the
        // screen loaded.
        assertEquals(200, (URL(frontpage).openConnection() as HttpURLConnection).responseCode)
        pageLoaded(webView, frontpage)
        val menu = main.findViewById<Toolbar>(R.id.toolbar).menu
        val back = menu.findItem(R.id.action_back)
        val next = menu.findItem(R.id.action_next)
        // With only one page loaded there is no history, so both buttons are off.
        assertFalse(back.isEnabled)
        assertFalse(next.isEnabled)

        // A link on the portal's host stays inside
        val client = shadowOf(webView).webViewClient
        val story = "https://www.newsportal.example/stories/1"
        // Returning true means the screen handled the URL itself; here it loaded the URL into the
        // same WebView and started no activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, story))
        assertEquals(story, shadowOf(webView).lastLoadedUrl)
        assertNull(shadowOf(main).nextStartedActivity)
        pageLoaded(webView, story)
        assertTrue(back.isEnabled)
        assertFalse(next.isEnabled)

        // Back and forward follow the history
        shadowOf(main).clickMenuItem(R.id.action_back)
        // The shadow only counts goBack and does not change page, so the next line reports the
        // frontpage as finished.
        assertEquals(1, shadowOf(webView).goBackInvocations)
        shadowOf(webView).webViewClient.onPageFinished(webView, frontpage)
        idle(500)
        // Back at the first page, back is off and next is on.
        assertFalse(back.isEnabled)
        assertTrue(next.isEnabled)
        shadowOf(main).clickMenuItem(R.id.action_next)
        assertEquals(1, shadowOf(webView).goForwardInvocations)

        // Other hosts, mailto and tel open outside
        for ((url, action) in listOf("https://www.example.org/page" to Intent.ACTION_VIEW,
                "mailto:studio@radio.example" to Intent.ACTION_SENDTO, "tel:+43557412345" to Intent.ACTION_DIAL)) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url))
            val intent = shadowOf(main).nextStartedActivity
            assertEquals(action, intent.action)
            assertEquals(url, intent.dataString)
            assertEquals(story, shadowOf(webView).lastLoadedUrl)
        }

        // Pull to refresh reloads the page
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe)
                as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, shadowOf(webView).reloadInvocations)

        // The page may ask for protected media (DRM): only that is granted, not the camera it asks for too
        var granted: List<String>? = null
        // A stub request asks for protected media and the camera, and stores whatever grant
        // receives.
        shadowOf(webView).webChromeClient!!.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(story)
            override fun getResources() = arrayOf(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID, PermissionRequest.RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources.toList() }
            override fun deny() {}
        })
        // If deny were called instead, `granted` would stay null and this fails.
        assertEquals(listOf(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID), granted)

        // A link that no app on the phone opens starts nothing, and the screen may be left right after a tap
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:studio@radio.example"))
        assertNull(shadowOf(main).nextStartedActivity)
        // Loads a story and leaves for the live tab at once; the screen must let that navigation
        // finish.
        client.shouldOverrideUrlLoading(webView, story)
        main.findViewById<View>(R.id.live_dest).performClick()
        idle(500)
        assertEquals(R.id.live_dest, destination(main))
    }

    @Test
    fun storyWithUrlArgumentLoadsThatUrl() {
        Host.bindMusicService(app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val url = "https://www.newsportal.example/stories/42"
        // A "url" argument replaces the frontpage as the page to load.
        main.findNavController(R.id.my_nav_host_fragment).navigate(R.id.stories_dest, bundleOf("url" to url))
        idle(500)
        assertEquals(url, shadowOf(main.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
    }
}
