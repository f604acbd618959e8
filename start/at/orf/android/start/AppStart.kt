// The README's start command (mvn test -Dtest=AppStart): brings up the stand-in backend on 127.0.0.1 and runs the
// app in Robolectric, its Android host, from the launcher as a phone would: BaseApplication, SplashActivity until
// its animation page has finished, the consent screens accepted, MainActivity on the live player. It prints what
// that screen shows and saves a screenshot of it. It does the host's part only.
package at.orf.android.start

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import at.orf.android.MainActivity
import at.orf.android.R
import at.orf.android.gdpr.GdprActivity
import at.orf.android.host.Host
import at.orf.android.host.MediaSessionHostShadows
import at.orf.android.splash.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * NATIVE graphics makes the screenshot draw real pixels. 360x640 dp at xhdpi (2x) gives a 720x1280
 * px bitmap.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [MediaSessionHostShadows.Session::class, MediaSessionHostShadows.Controller::class])
class AppStart {

    @Test
    fun start() {
        // Reading backend starts it and sets the property before any activity asks for it.
        println("Stand-in backend: ${Host.backend.baseUrl()}")
        val app = RuntimeEnvironment.getApplication()
        Host.bindMusicService(app)

        // The same intent the launcher would send.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
        val webView = splash.findViewById<WebView>(R.id.webView)
        val page = shadowOf(webView).lastLoadedUrl
        println("SplashActivity shows $page")
        // The WebView's part: the animation page has finished loading
        shadowOf(webView).webViewClient.onPageFinished(webView, page)
        // Three seconds of looper time for the splash's delayed work after the page finishes,
        // including starting the next activity.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS)

        // Robolectric only records the started intent, so the next activity is built from it by
        // hand.
        val gdpr = Robolectric.buildActivity(GdprActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        println("GdprActivity: ${texts(gdpr.window.decorView)}")
        gdpr.findViewById<Button>(R.id.activateButton).performClick()
        // The second button appears only after the first click. If it never shows, the click below
        // throws on null.
        Host.waitUntil { gdpr.findViewById<Button>(R.id.acceptAllCookiesButton) != null }
        println("GdprActivity: ${texts(gdpr.window.decorView)}")
        gdpr.findViewById<Button>(R.id.acceptAllCookiesButton).performClick()

        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(gdpr).nextStartedActivity).setup().get()
        // The user presses play on the live screen
        Host.waitUntil(3000) { false }
        main.findViewById<View>(R.id.play_pause_button).performClick()
        // The title fills once playback metadata reaches the screen.
        Host.waitUntil { main.findViewById<TextView>(R.id.title)?.text?.isNotEmpty() == true }
        // Twenty rounds of 100 ms of looper time, about 2 s in all, with short real pauses so the
        // UI settles before it is read.
        repeat(20) { ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS); Thread.sleep(50) }
        println("MainActivity shows: ${texts(main.window.decorView)}")
        val file = Host.screenshot(main, File("target/start/main.png"))
        println("Screenshot: ${file.absolutePath}")
    }

    /**
     * Depth first over visible views only. A hidden group hides all its children. Buttons count as
     * TextViews, and blank texts are dropped.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
