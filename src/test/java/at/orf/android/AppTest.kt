/*
 * Base class for Robolectric tests that drive MainActivity against the backend exposed by Host.
 * Helpers fetch backend JSON, advance the main looper and find the current screen and list rows
 * through the navigation host. fromMore combines them to open an entry on the More screen.
 * pageLoaded plays the part of a WebView's own load events. Koin is stopped after each test so
 * that the next test's application can start it again.
 */
package at.orf.android

import android.app.Application
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.host.Host
import at.orf.android.host.MediaSessionHostShadows
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.joda.time.DateTime
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.StubBackend
import java.net.URL
import java.time.Duration

/** Runs a test in the app under Robolectric, pointed at the stand-in backend; each test gets a new BaseApplication. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [MediaSessionHostShadows.Session::class, MediaSessionHostShadows.Controller::class])
abstract class AppTest {

    /**
     * Each test gets a new application instance from Robolectric.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()
    val backend: StubBackend get() = Host.backend

    @Before
    fun pointAppAtBackend() {
        // The property is read only for what its getter does; the value is discarded.
        Host.backend
    }

    @After
    fun stopApp() {
        // Koin keeps a global context, and a second start without stopping throws. This runs after
        // every test.
        stopKoin()
    }

    /**
     * Fetches backend.baseUrl() + path over plain URL I/O and parses the text as JSON.
     */
    fun json(path: String) = JsonParser.parseString(URL(backend.baseUrl() + path).readText())

    /**
     * Throws if startISO is missing or cannot be parsed.
     */
    val JsonObject.start get() = DateTime.parse(get("startISO").asString)

    /**
     * Advances the main looper's clock by ms and runs the tasks that fall due.
     */
    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Null when the navigation graph has no current destination.
     */
    fun destination(main: MainActivity) = main.findNavController(R.id.my_nav_host_fragment).currentDestination?.id

    /**
     * Throws if the host has no primary navigation fragment or that fragment has no view.
     */
    fun screen(main: MainActivity): View =
        (main.supportFragmentManager.findFragmentById(R.id.my_nav_host_fragment) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment!!.requireView()

    fun list(main: MainActivity) = screen(main).findViewById<RecyclerView>(R.id.recycler_view)

    /** The row at [position], scrolled into view. */
    fun row(list: RecyclerView, position: Int): View {
        // Scrolls first, because only rows that are laid out have view holders.
        list.scrollToPosition(position)
        // The wait result is ignored. If the row never appears within 1000 ms, the !! below
        // throws.
        Host.waitUntil(1000) { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** MainActivity with MusicService bound, on More, then a tap on the entry titled [title]. */
    fun fromMore(title: Int): MainActivity {
        // Binds the service before the activity is built, so the activity finds it when it starts.
        Host.bindMusicService(app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.more_dest).performClick()
        // Fails the test if the More destination is not current within 2000 ms.
        assertTrue(Host.waitUntil(2000) { destination(main) == R.id.more_dest })
        val more = list(main)
        (0 until more.adapter!!.itemCount).map { row(more, it) }
            .single { v -> (v as? TextView ?: v.findViewById(R.id.title))?.text == main.getString(title) }.performClick()
        return main
    }

    /**
     * Throws if the view has no TextView with that id.
     */
    fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /** The WebView's own part, which Robolectric leaves out: the page is in the history and has finished loading. */
    fun pageLoaded(webView: WebView, url: String) {
        // Puts the URL into the shadow's history, then calls the client's onPageFinished, which
        // needs a webViewClient to be set.
        shadowOf(webView).pushEntryToHistory(url)
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        // Lets work posted by onPageFinished run on the main looper.
        idle(500)
    }
}
