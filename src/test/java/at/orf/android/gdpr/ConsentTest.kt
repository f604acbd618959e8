/*
 * Tests GdprActivity, which shows its consent screens as fragments in R.id.container, saves the
 * choice through GdprRepository with savedAt from Joda's clock, writes matching cookies and then
 * hands over to MainActivity. On a later start it finishes at once and forwards its extras only
 * while the saved consent has a date, is younger than 14 days without marketing cookies or 18
 * months with them, and social media is not set to "only once". The done menu appears only once
 * settings have been saved, and each test starts a fresh GdprActivity after seeding the
 * repository.
 */
package at.orf.android.gdpr

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Button
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import at.orf.android.AppTest
import at.orf.android.MainActivity
import at.orf.android.R
import at.orf.android.host.Host
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Native graphics mode makes views draw real pixels for the Host.screenshot captures.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ConsentTest : AppTest() {

    private val now = DateTime(2026, 3, 15, 10, 0)
    /**
     * Resolved from Koin's global context at each access.
     */
    private val repository: GdprRepository get() = GlobalContext.get().get()

    @After
    fun resetClock() {
        // Restores the system clock; the fixed Joda time is process-wide and would leak into later
        // tests.
        DateTimeUtils.setCurrentMillisSystem()
    }

    @Test
    fun firstStartWalksThroughTheConsentScreensAndSavesTheChoice() {
        // Fixed so savedAt can be compared with now exactly.
        DateTimeUtils.setCurrentMillisFixed(now.millis)
        val gdpr = startGdpr()
        assertFalse(gdpr.isFinishing)
        assertNull("nothing saved yet: no done menu", doneMenu(gdpr))
        Host.screenshot(gdpr, File("target/screens/gdpr_overview.png"))

        // Read the privacy page, then back
        click(gdpr, R.id.readGdpr)
        assertTrue(current(gdpr) is GdprReadFragment)
        // The WebView's last load shows which page was opened.
        assertEquals("https://broadcaster.example/m/stories/datenschutz", loadedUrl(gdpr))
        back(gdpr)

        // Activate: social media activated, saved with its date, on to the cookies overview
        click(gdpr, R.id.activateButton)
        assertTrue(current(gdpr) is GdprCookiesOverviewFragment)
        // Activating saves straight away, so savedAt is already the fixed now.
        assertEquals(GdprSettings.SOCIAL_ACTIVATED, repository.getSettings().social)
        assertEquals(now, repository.getSettings().savedAt)
        back(gdpr)

        // Social media settings: "only once", saved with its session cookie
        click(gdpr, R.id.socialMediaSettings)
        assertTrue(current(gdpr) is GdprSocialMediaFragment)
        // The radio group reflects the saved SOCIAL_ACTIVATED.
        assertTrue(gdpr.findViewById<RadioButton>(R.id.activated).isChecked)
        Host.screenshot(gdpr, File("target/screens/gdpr_social_media.png"))
        click(gdpr, R.id.only_once)
        click(gdpr, R.id.saveButton)
        assertEquals(GdprSettings.SOCIAL_ONLY_ONCE, repository.getSettings().social)
        // "Only once" writes the session value of the social cookie.
        assertTrue(cookies(), cookies().contains("oon-sm-activation=session"))

        // Cookies overview -> cookie settings
        assertTrue(current(gdpr) is GdprCookiesOverviewFragment)
        Host.screenshot(gdpr, File("target/screens/gdpr_cookies_overview.png"))
        // Saving the social settings returned to the cookies overview, where the cookie settings
        // open.
        click(gdpr, R.id.cookieSettings)
        assertTrue(current(gdpr) is GdprCookieFragment)
        // The marketing switch starts off, since nothing saved so far turned it on.
        assertFalse(gdpr.findViewById<Switch>(R.id.marketing_cookies_switch).isChecked)
        Host.screenshot(gdpr, File("target/screens/gdpr_cookie_settings.png"))

        // The two info links open the privacy page at their anchors
        click(gdpr, R.id.infoButton1)
        assertEquals("https://broadcaster.example/stories/datenschutz-cookies/#notwendigecookies", loadedUrl(gdpr))
        back(gdpr)
        click(gdpr, R.id.infoButton2)
        assertEquals("https://broadcaster.example/stories/datenschutz-cookies/#marketingcookies", loadedUrl(gdpr))
        back(gdpr)

        // Marketing switch on, save: stored with its date and cookie, MainActivity opens
        click(gdpr, R.id.marketing_cookies_switch)
        // Saving keeps the social choice made earlier and stamps the fixed now again.
        click(gdpr, R.id.saveButton)
        val saved = repository.getSettings()
        assertTrue(saved.marketingCookies)
        assertEquals(GdprSettings.SOCIAL_ONLY_ONCE, saved.social)
        assertEquals(now, saved.savedAt)
        assertTrue(cookies(), cookies().contains("oon-ds-ads=true"))
        // Saving the last screen starts MainActivity and finishes this one.
        assertEquals(MainActivity::class.java.name, shadowOf(gdpr).nextStartedActivity.component?.className)
        assertTrue(gdpr.isFinishing)
    }

    @Test
    fun laterStartsGoStraightOnWhileConsentHoldsAndTheDoneMenuShowsOnceSomethingWasSaved() {
        DateTimeUtils.setCurrentMillisFixed(now.millis)
        // Fifteen days without marketing cookies is past the 14-day limit, so the screens ask
        // again.
        saveConsent(now.minusDays(15), marketing = false)

        // Expired: the screens ask again, with the done menu
        val gdpr = startGdpr()
        assertFalse(gdpr.isFinishing)
        // Something is saved, so the done menu shows from the first screen.
        val done = doneMenu(gdpr)
        assertNotNull("done menu", done)
        Host.screenshot(gdpr, File("target/screens/gdpr_done_menu.png"))

        // Accept all in the cookie settings, even with the marketing switch off
        click(gdpr, R.id.activateButton)
        click(gdpr, R.id.cookieSettings)
        assertFalse(gdpr.findViewById<Switch>(R.id.marketing_cookies_switch).isChecked)
        // Accept all stores marketing cookies whatever the switch shows.
        click(gdpr, R.id.acceptAllCookiesButton)
        assertTrue(repository.getSettings().marketingCookies)
        assertEquals(now, repository.getSettings().savedAt)
        assertEquals(MainActivity::class.java.name, shadowOf(gdpr).nextStartedActivity.component?.className)

        // The next start goes straight on to MainActivity, handing on the extras
        val next = Robolectric.buildActivity(GdprActivity::class.java,
            Intent(app, GdprActivity::class.java).putExtra("category", "news").putExtra("url", "https://broadcaster.example/stories/1"))
            .setup().get()
        // The straight-on start copies the category and url extras into the MainActivity intent.
        val main = shadowOf(next).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component?.className)
        assertEquals("news", main.getStringExtra("category"))
        assertEquals("https://broadcaster.example/stories/1", main.getStringExtra("url"))
        assertTrue(next.isFinishing)
    }

    @Test
    fun doneMenuOnTheOverviewOpensMainActivityAndElsewhereGoesBack() {
        // Saved with the real clock's now, so only the "only once" social choice makes the screens
        // ask.
        saveConsent(DateTime.now(), marketing = true, social = GdprSettings.SOCIAL_ONLY_ONCE)
        val gdpr = startGdpr()
        assertFalse("\"only once\" always asks", gdpr.isFinishing)

        click(gdpr, R.id.socialMediaSettings)
        // On a screen other than the overview, done goes back instead of leaving.
        doneMenu(gdpr)!!.performClick()
        // Waits up to 2 s for the back navigation to land; the assertion below catches a timeout.
        Host.waitUntil(2000) { current(gdpr) is GdprOverviewFragment }
        assertTrue(current(gdpr) is GdprOverviewFragment)
        // That first click started no activity.
        assertNull(shadowOf(gdpr).nextStartedActivity)

        doneMenu(gdpr)!!.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(gdpr).nextStartedActivity.component?.className)
        assertTrue(gdpr.isFinishing)
    }

    @Test
    fun consentExpiresAfter14DaysWithoutMarketingCookiesAnd18MonthsWithThem() {
        DateTimeUtils.setCurrentMillisFixed(now.millis)

        // Each limit is tried one minute inside and one minute outside; exactly 14 days or 18
        // months is not checked.
        saveConsent(now.minusDays(14).plusMinutes(1), marketing = false)
        assertTrue(goesStraightOn())
        saveConsent(now.minusDays(14).minusMinutes(1), marketing = false)
        assertFalse(goesStraightOn())

        saveConsent(now.minusMonths(18).plusMinutes(1), marketing = true)
        assertTrue(goesStraightOn())
        saveConsent(now.minusMonths(18).minusMinutes(1), marketing = true)
        assertFalse(goesStraightOn())

        // Within every time limit, only "only once" forces the screens.
        saveConsent(now.minusMinutes(1), marketing = true, social = GdprSettings.SOCIAL_ONLY_ONCE)
        assertFalse("\"only once\" always asks", goesStraightOn())
        saveConsent(now.minusMinutes(1), marketing = true, social = GdprSettings.SOCIAL_DEACTIVATED)
        assertTrue(goesStraightOn())

        // A date is required at all: a null savedAt never goes straight on, even with marketing
        // cookies.
        saveConsent(null, marketing = true)
        assertFalse("stored without a date (no consent given)", goesStraightOn())
    }

    /**
     * Overwrites the saved settings on each call, so each goesStraightOn below sees one case only;
     * social defaults to SOCIAL_ACTIVATED.
     */
    private fun saveConsent(savedAt: DateTime?, marketing: Boolean, social: Int = GdprSettings.SOCIAL_ACTIVATED) {
        repository.saveSettings(GdprSettings().apply {
            this.savedAt = savedAt
            marketingCookies = marketing
            this.social = social
        }, false)
    }

    /**
     * Starts a fresh GdprActivity; straight on means it is finishing and its next started intent
     * targets MainActivity.
     */
    private fun goesStraightOn(): Boolean {
        val gdpr = startGdpr()
        val next = shadowOf(gdpr).nextStartedActivity
        return gdpr.isFinishing && next?.component?.className == MainActivity::class.java.name
    }

    /**
     * Drains the main looper after setup so the first fragment and posted work are in place.
     */
    private fun startGdpr(): GdprActivity =
        Robolectric.buildActivity(GdprActivity::class.java, Intent(app, GdprActivity::class.java)).setup().get()
            .also { idle() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun click(gdpr: GdprActivity, id: Int) {
        gdpr.findViewById<View>(id).performClick()
        idle()
    }

    private fun back(gdpr: GdprActivity) {
        gdpr.onBackPressed()
        idle()
    }

    /**
     * The fragment currently in the container, which is the screen shown.
     */
    private fun current(gdpr: GdprActivity): Fragment? = gdpr.supportFragmentManager.findFragmentById(R.id.container)

    private fun loadedUrl(gdpr: GdprActivity): String? = shadowOf(gdpr.findViewById<WebView>(R.id.webView)).lastLoadedUrl

    /**
     * A missing cookie string becomes empty, so contains checks fail by assertion instead of a
     * null pointer.
     */
    private fun cookies(): String = CookieManager.getInstance().getCookie("orf.at") ?: ""

    /** The action bar's "Fertig" item, if shown. */
    private fun doneMenu(gdpr: GdprActivity): View? {
        // Drains first so an invalidated options menu has been rebuilt before searching.
        idle()
        // Menu items are searched as views: any shown TextView in the window whose text equals
        // R.string.done.
        return find(gdpr.window.decorView) { it is TextView && it.isShown && it.text.toString() == gdpr.getString(R.string.done) }
    }

    /**
     * Depth-first search returning the first match; the lazy sequence stops descending once a
     * child yields one.
     */
    private fun find(view: View, match: (View) -> Boolean): View? = when {
        match(view) -> view
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), match) }.firstOrNull()
        else -> null
    }
}
