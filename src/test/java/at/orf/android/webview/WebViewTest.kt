/*
 * Tests the generic web page destination. It takes title and url arguments, shows the title in the
 * toolbar and loads the url with JavaScript on. Unlike the stories tab, every http link stays
 * inside, whatever its host, with back and next following the history, while mailto and tel open
 * outside through SENDTO and DIAL. A tel link that no app handles starts nothing, and leaving the
 * screen right after a tap must not break navigation.
 */
package at.orf.android.webview

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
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

class WebViewTest : AppTest() {

    @Test
    fun webPageLoadsItsUrlAndRoutesLinks() {
        Host.bindMusicService(app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val url = "https://vorarlberg.radio.example/programm"
        // Both arguments are passed in the navigation bundle.
        main.findNavController(R.id.my_nav_host_fragment).navigate(R.id.web_view_dest, bundleOf("title" to "Programm", "url" to url))
        idle(500)
        assertEquals("Programm", main.findViewById<TextView>(R.id.toolbar_title).text.toString())
        val webView = main.findViewById<WebView>(R.id.web_view)
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        pageLoaded(webView, url)
        val back = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_back)
        val next = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_next)
        // A single page loaded means there is no history to go back to.
        assertFalse(back.isEnabled)

        // Other links stay inside, whatever their host
        val client = shadowOf(webView).webViewClient
        val link = "https://www.example.org/seite"
        // The foreign host is loaded in the same WebView, and no activity starts.
        assertTrue(client.shouldOverrideUrlLoading(webView, link))
        assertEquals(link, shadowOf(webView).lastLoadedUrl)
        assertNull(shadowOf(main).nextStartedActivity)
        pageLoaded(webView, link)
        assertTrue(back.isEnabled)
        assertFalse(next.isEnabled)
        shadowOf(main).clickMenuItem(R.id.action_back)
        assertEquals(1, shadowOf(webView).goBackInvocations)
        // The shadow does not navigate on goBack, so the earlier page is reported finished by
        // hand.
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        idle(500)
        assertTrue(next.isEnabled)

        // mailto and tel open outside
        for ((target, action) in listOf("mailto:studio@radio.example" to Intent.ACTION_SENDTO, "tel:+43557412345" to Intent.ACTION_DIAL)) {
            assertTrue(client.shouldOverrideUrlLoading(webView, target))
            val intent = shadowOf(main).nextStartedActivity
            assertEquals(action, intent.action)
            assertEquals(target, intent.dataString)
        }
        // The external links left the WebView on the page it was showing.
        assertEquals(link, shadowOf(webView).lastLoadedUrl)

        // A link that no app on the phone opens starts nothing, and the screen may be left before the tap's loading view shows
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+43557412345"))
        assertNull(shadowOf(main).nextStartedActivity)
        client.shouldOverrideUrlLoading(webView, link)
        main.findViewById<View>(R.id.live_dest).performClick()
        (main.supportFragmentManager.findFragmentById(R.id.my_nav_host_fragment) as NavHostFragment).childFragmentManager.executePendingTransactions()
        idle(500)
        // Navigation still reaches the live tab.
        assertEquals(R.id.live_dest, destination(main))
    }
}
