/*
 * Robolectric tests for push: Firebase token registration, notifications built from incoming
 * messages, routing of notification intents by category, the topic subscription screens and the
 * list of last messages. Tokens and messages go straight into a MyFirebaseMessagingService built
 * by Robolectric. Subscriptions are made through the UI or by POSTing to the backend.
 * backend.tokenIdentifier, token and subscriptions read back what the backend holds, to compare
 * with the app's preferences and screens. texts, rows and row find list rows by their visible text
 * rather than by adapter position.
 */
package at.orf.android.push

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import android.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import at.orf.android.AppTest
import at.orf.android.MainActivity
import at.orf.android.R
import at.orf.android.host.Host
import at.orf.android.push.models.PushTopic
import at.orf.android.push.services.MyFirebaseMessagingService
import at.orf.android.push.ui.LastPushMessagesFragment
import at.orf.android.push.ui.PushTopicsFragment
import at.orf.android.stories.StoryFragment
import at.orf.android.videonews.ui.VideoNewsFragment
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonParser
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

class PushTest : AppTest() {

    /**
     * Builds and creates a new service on each call, so each call runs the service's normal
     * lifecycle.
     */
    private fun firebaseService() = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()

    /**
     * The identifier from the app's default preferences, or an empty string before registration;
     * hence the isNotEmpty wait in newUser.
     */
    private fun storedIdentifier() =
        PreferenceManager.getDefaultSharedPreferences(app).getString("PUSH_TOKEN_IDENTIFIER", "")!!

    /** Firebase hands the app a new token, as on a first start; returns the identifier the app stored. */
    private fun newUser(): String {
        // A random token per call, so each test registers as its own user with the backend.
        val token = "token-" + UUID.randomUUID()
        firebaseService().onNewToken(token)
        assertTrue(Host.waitUntil(5000) { storedIdentifier().isNotEmpty() })
        return storedIdentifier()
    }

    private fun startMain(intent: Intent? = null): ActivityController<MainActivity> {
        Host.bindMusicService(app)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /**
     * The nav host's primary navigation fragment, i.e. the fragment for the current destination.
     */
    private fun MainActivity.fragment(): Fragment? =
        supportFragmentManager.findFragmentById(R.id.my_nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment

    /**
     * Collects the non-blank texts of visible TextViews depth-first; a view that isn't VISIBLE
     * hides its whole subtree. E.g. a row with a visible title and a GONE subtitle yields only the
     * title.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Only attached children, i.e. rows laid out on screen, not every adapter item.
     */
    private fun RecyclerView.rows(): List<View> = (0 until childCount).map { getChildAt(it) }

    /**
     * The first row that has the text as one of its visible texts, compared whole, not as a
     * substring.
     */
    private fun RecyclerView.row(text: String): View? = rows().firstOrNull { text in texts(it) }

    /** More in the bottom menu, then the Push tile. */
    private fun openPushTopics(main: MainActivity) {
        main.findViewById<View>(R.id.more_dest).performClick()
        // Waits for both the More destination and its Push tile, since the list fills after
        // navigation.
        assertTrue(Host.waitUntil(3000) { destination(main) == R.id.more_dest && list(main).row(main.getString(R.string.push)) != null })
        list(main).row(main.getString(R.string.push))!!.performClick()
        // The "Eilmeldungen" row shows that the topic list has loaded.
        assertTrue(Host.waitUntil(5000) { main.fragment() is PushTopicsFragment && list(main).row("Eilmeldungen") != null })
    }

    private fun post(path: String) {
        // A POST with no body; reading responseCode sends the request, and anything but 200 fails
        // the test.
        val connection = URL(backend.baseUrl() + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        assertEquals(200, connection.responseCode)
    }

    @Test
    fun newTokenRegistersAndStoresTheIdentifierAndALaterTokenUpdatesIt() {
        val first = "token-" + UUID.randomUUID()
        firebaseService().onNewToken(first)
        // Waits until the backend has mapped the token to an identifier and the app has stored
        // that same identifier.
        assertTrue(Host.waitUntil(5000) { backend.tokenIdentifier(first) != null && storedIdentifier() == backend.tokenIdentifier(first) })
        val identifier = storedIdentifier()

        val second = "token-" + UUID.randomUUID()
        firebaseService().onNewToken(second)
        // A later token updates the stored identifier's token on the backend; the identifier stays
        // and no new registerToken request names the second token.
        assertTrue(Host.waitUntil(5000) { backend.token(identifier) == second })
        assertEquals(identifier, storedIdentifier())
        assertFalse(backend.requests().any { it.contains("registerToken") && it.contains(second) })
    }

    @Test
    fun breakingNewsNotificationOpensTheStory() {
        val url = backend.baseUrl() + "Frontpage"
        // Firebase message keys for a notification with title, body, category and a story URL.
        val data = Bundle().apply {
            putString("from", "/topics/breakingNews")
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "Eilmeldung")
            putString("gcm.n.body", "Murenabgang im Montafon")
            putString("category", "breakingNews")
            putString("url", url)
        }
        firebaseService().onMessageReceived(RemoteMessage(data))

        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Reads the notification the service posted with id 2.
        val notification = shadowOf(manager).getNotification(2)
        assertNotNull(notification)
        assertEquals("breakingNews", notification.channelId)
        // The channel is named after the message's category and has been created.
        assertNotNull(manager.getNotificationChannel("breakingNews"))
        assertEquals("Eilmeldung", notification.extras.getString("android.title"))
        assertEquals("Murenabgang im Montafon", notification.extras.getCharSequence("android.text").toString())

        // The user opens the notification
        val intent = shadowOf(notification.contentIntent).savedIntent
        // The notification's content intent targets MainActivity; starting it with that intent
        // should open the story.
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        val main = startMain(intent).get()
        assertTrue(Host.waitUntil(3000) { main.fragment() is StoryFragment })
        // The story's WebView loads the URL from the message.
        assertEquals(url, shadowOf(main.fragment()!!.requireView().findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
    }

    @Test
    fun pushOpensItsScreenByCategory() {
        // A notification without a category goes to the "General" channel and opens the last messages
        firebaseService().onMessageReceived(RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "Hinweis")
        }))
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).getNotification(2)
        // With no category, the notification goes to the "General" channel and opens the last
        // messages.
        assertEquals("General", notification.channelId)
        val controller = startMain(shadowOf(notification.contentIntent).savedIntent)
        val main = controller.get()
        assertTrue(Host.waitUntil(3000) { main.fragment() is LastPushMessagesFragment })

        // newIntent hands the intent to the running activity, as a second notification tap would;
        // "kompakt" opens video news with no area.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("category", "kompakt"))
        assertTrue(Host.waitUntil(3000) { main.fragment() is VideoNewsFragment })
        assertTrue(main.fragment()!!.arguments?.getString("area") == null)

        // A dotted suffix after "kompakt" becomes the area argument, and the backend then gets a
        // videonews request with that area.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("category", "kompakt.suedtirol"))
        assertTrue(Host.waitUntil(3000) { main.fragment() is VideoNewsFragment && main.fragment()!!.arguments?.getString("area") == "suedtirol" })
        assertTrue(Host.waitUntil(5000) { backend.requests().any { it.contains("videonews") && it.contains("area=suedtirol") } })

        // "Wetter" has no screen of its own in the app and opens the last messages.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("category", "Wetter"))
        assertTrue(Host.waitUntil(3000) { main.fragment() is LastPushMessagesFragment })

        // An intent without a category leaves the screen as it is
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("url", "ignored"))
        Host.waitUntil(300) { false }
        // Without a category the destination stays last_push_message_desc.
        assertEquals(R.id.last_push_message_desc, destination(main))
    }

    @Test
    fun topicsListGroupsAndSubscribeWithLoadingAndRefresh() {
        val identifier = newUser()
        val main = startMain().get()
        openPushTopics(main)

        // The root: the description, the last messages header and the topics
        val rootTexts = list(main).rows().flatMap { texts(it) }
        // The root lists the description (with the station's name), then the last-messages entry,
        // then the topics.
        assertEquals(main.getString(R.string.push_root_description, "Radio Vorarlberg"), rootTexts[0])
        assertEquals(main.getString(R.string.last_push_messages), rootTexts[1])
        assertTrue(rootTexts.containsAll(listOf("Eilmeldungen", "Die wichtigsten Meldungen sofort.", "Wetter", "Horoskop")))

        // A group opens its child topics on push_dest again, with the group's own description
        list(main).row("Wetter")!!.performClick()
        assertTrue(Host.waitUntil(3000) { list(main).row("Rheintal") != null })
        assertEquals(R.id.push_dest, destination(main))
        assertEquals("Wetter", (main.fragment()!!.arguments!!.getParcelable<PushTopic>("topic"))!!.name)
        assertEquals(listOf(main.getString(R.string.push_weather_description), "Rheintal", "Montafon"),
            list(main).rows().flatMap { texts(it) })

        // The switch subscribes: loading meanwhile, then subscribed
        val list = list(main)
        list.row("Rheintal")!!.findViewById<Switch>(R.id.subscribe).performClick()
        // Measures and lays out straight away, so the row shows the loading state before the
        // backend's answer arrives.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.height, View.MeasureSpec.EXACTLY))
        list.layout(list.left, list.top, list.right, list.bottom)
        // While the request runs, the spinner shows and the switch is INVISIBLE, keeping its
        // space.
        assertEquals(View.VISIBLE, list.row("Rheintal")!!.findViewById<ProgressBar>(R.id.loading).visibility)
        assertEquals(View.INVISIBLE, list.row("Rheintal")!!.findViewById<Switch>(R.id.subscribe).visibility)
        assertTrue(Host.waitUntil(5000) {
            list(main).row("Rheintal")!!.findViewById<Switch>(R.id.subscribe).let { it.visibility == View.VISIBLE && it.isChecked }
        })
        // The backend now holds exactly the topic id "21" for this identifier.
        assertEquals(setOf("21"), backend.subscriptions(identifier))
        assertEquals(View.INVISIBLE, list(main).row("Rheintal")!!.findViewById<ProgressBar>(R.id.loading).visibility)

        // And unsubscribes
        list(main).row("Rheintal")!!.findViewById<Switch>(R.id.subscribe).performClick()
        assertTrue(Host.waitUntil(5000) {
            list(main).row("Rheintal")!!.findViewById<Switch>(R.id.subscribe).let { it.visibility == View.VISIBLE && !it.isChecked }
        })
        // Unsubscribing leaves the backend with no topics for the identifier.
        assertEquals(emptySet<String>(), backend.subscriptions(identifier))

        // Back on the root, subscribed elsewhere meanwhile: pull to refresh shows the backend's state
        main.onBackPressed()
        assertTrue(Host.waitUntil(3000) { list(main).row("Eilmeldungen") != null })
        assertFalse(list(main).row("Eilmeldungen")!!.findViewById<Switch>(R.id.subscribe).isChecked)
        // Subscribes to topic 1 behind the app's back, so only a reload can show it.
        post("Push.WebApi/api/token/subscribeTopic?tokenIdentifier=$identifier&topicIdOrKey=1")
        // Counts topic loads before the refresh, so exactly one more can be checked.
        val loads = backend.requests().count { it.contains("GetTopicsForApplication") }
        val swipe = main.fragment()!!.requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        assertTrue(swipe.isEnabled)
        // Gets SwipeRefreshLayout's private listener by reflection and calls it, as a pull would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertTrue(Host.waitUntil(5000) { list(main).row("Eilmeldungen")?.findViewById<Switch>(R.id.subscribe)?.isChecked == true })
        // One refresh makes exactly one topics request and ends the refreshing state.
        assertEquals(loads + 1, backend.requests().count { it.contains("GetTopicsForApplication") })
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun lastMessagesListTheSubscribedTopicsNotifications() {
        val identifier = newUser()
        post("Push.WebApi/api/token/subscribeTopic?tokenIdentifier=$identifier&topicIdOrKey=1")
        // Subscribes the new user to two topics before the app starts, so the last messages come
        // from both.
        post("Push.WebApi/api/token/subscribeTopic?tokenIdentifier=$identifier&topicIdOrKey=22")
        // The expected list, in order, straight from the backend.
        val expected = JsonParser.parseString(URL(backend.baseUrl() + "Push.WebApi/api/token/getLastReceivedNotifications?tokenIdentifier=$identifier").readText())
            .asJsonArray.map { it.asJsonObject }
        assertTrue(expected.size >= 4)

        val main = startMain().get()
        openPushTopics(main)
        list(main).row(main.getString(R.string.last_push_messages))!!.performClick()
        assertTrue(Host.waitUntil(5000) { main.fragment() is LastPushMessagesFragment && list(main).childCount > 0 })

        val rows = list(main).rows()
        // zip stops at the shorter list, so only the rows laid out are checked.
        for ((row, message) in rows.zip(expected)) {
            assertEquals(message["title"].asString, row.findViewById<TextView>(R.id.title).text.toString())
            assertEquals(message["content"].asString, row.findViewById<TextView>(R.id.message).text.toString())
            // Dates show as dd.MM.yyyy from the message's creationDate.
            assertEquals(DateTime.parse(message["creationDate"].asString).toString("dd.MM.yyyy"), row.findViewById<TextView>(R.id.date).text.toString())
            assertEquals(View.VISIBLE, row.findViewById<ImageView>(R.id.image).visibility)
            // The arrow shows only for messages that have a URL.
            assertEquals(if (message.has("url")) View.VISIBLE else View.GONE, row.findViewById<ImageView>(R.id.arrow).visibility)
        }
        assertEquals(setOf("Eilmeldung", "Wetter Montafon"), expected.map { it["title"].asString }.toSet())

        // A message without a URL stays; one with a URL opens it
        rows[expected.indexOfFirst { !it.has("url") }].performClick()
        Host.waitUntil(300) { false }
        assertTrue(main.fragment() is LastPushMessagesFragment)
        val withUrl = expected.indexOfFirst { it.has("url") }
        rows[withUrl].performClick()
        // A message with a URL opens a story whose WebView loads that URL.
        assertTrue(Host.waitUntil(3000) { main.fragment() is StoryFragment })
        assertEquals(expected[withUrl]["url"].asString,
            shadowOf(main.fragment()!!.requireView().findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
    }
}
