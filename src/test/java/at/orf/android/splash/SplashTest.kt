/*
 * Tests that the splash screen loads a local animation page in its WebView. Only once that page
 * reports finished does it wait 3 s, then start the consent screen with the launch intent's
 * category and url extras and finish itself. Time passes only when the test advances Robolectric's
 * main looper, so each delay is checked on both sides of its end.
 */
package at.orf.android.splash

import android.content.Intent
import android.webkit.WebView
import at.orf.android.AppTest
import at.orf.android.R
import at.orf.android.gdpr.GdprActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

class SplashTest : AppTest() {

    @Test
    fun splashShowsAnimationAndOpensConsentThreeSecondsAfterItLoaded() {
        // The launch intent comes from the package manager, as a home screen would start the app,
        // with the extras a push would add.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            .putExtra("category", "news").putExtra("url", "https://broadcaster.example/stories/1")
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
        val webView = splash.findViewById<WebView>(R.id.webView)
        assertEquals("file:///android_asset/animation.html", shadowOf(webView).lastLoadedUrl)

        // Five seconds pass without onPageFinished, and nothing starts, so the 3 s wait only
        // begins once the page has loaded.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertNull("nothing opens before the page has loaded", shadowOf(splash).nextStartedActivity)

        // The shadow WebView does not run the page, so the test calls the client's finish callback
        // itself.
        shadowOf(webView).webViewClient.onPageFinished(webView, "file:///android_asset/animation.html")
        // After 2.9 s nothing has started; the next 100 ms reaches exactly 3 s.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS)
        assertNull(shadowOf(splash).peekNextStartedActivity())
        assertFalse(splash.isFinishing)

        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        // Unlike the peek at 187, this call takes the intent off the shadow's list.
        val next: Intent = shadowOf(splash).nextStartedActivity
        assertEquals(GdprActivity::class.java.name, next.component?.className)
        assertEquals("news", next.getStringExtra("category"))
        assertEquals("https://broadcaster.example/stories/1", next.getStringExtra("url"))
        assertTrue(splash.isFinishing)
    }
}
