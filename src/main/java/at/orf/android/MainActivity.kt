/*
 * Hosts the app's single navigation graph and wires its bottom navigation, toolbar and an animated
 * mini player container around it. On creation it starts a background config load, gets the player
 * and settings view models, sets up navigation, and may schedule live playback. A single
 * destination-changed listener drives the screen chrome: each destination picks which of bottom
 * bar, toolbar and mini player are shown and usually reports a category to the OewaTracker. Push
 * intents, from launch or from onNewIntent, are turned into navigation, and foreground state is
 * forwarded to the player view model on resume and pause.
 */
package at.orf.android

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import at.orf.android.gdpr.GdprCookies
import at.orf.android.gdpr.GdprRepository
import at.orf.android.gdpr.GdprSettings
import at.orf.android.oe3.oewa.OewaPath
import at.orf.android.oe3.oewa.OewaTracker
import at.orf.android.player.MiniPlayerFragment
import at.orf.android.player.PlayerViewModel
import at.orf.android.player.repository.ConfigRepository
import at.orf.android.push.util.PushNavigationController
import at.orf.android.settings.SettingsViewModel
import com.google.android.material.bottomnavigation.BottomNavigationView
import de.daltalix.android.qdslib.QdsInappWrapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.getViewModel
import timber.log.Timber

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any navigation listener or lifecycle callback reads it, so
     * onResume and onPause can use it without a check.
     */
    lateinit var playerViewModel: PlayerViewModel
    lateinit var settingsViewModel: SettingsViewModel

    private val oewaTracker: OewaTracker by inject()
    private val gdprRepository: GdprRepository by inject()
    private val configRepository: ConfigRepository by inject()

    /**
     * Tracks the last state requested from toggleMiniPlayer; it starts false, so the first
     * destination that wants the mini player triggers the slide-in animation.
     */
    private var miniPlayerVisible = false
    private lateinit var appBarConfiguration: AppBarConfiguration

    private lateinit var gdprCookies: GdprCookies

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Fire-and-forget: the launch returns at once and a failure only produces a debug log, so
        // onCreate never waits for or depends on the config.
        loadConfig()

        playerViewModel = getViewModel()
        settingsViewModel = getViewModel()

        val navHostFragment = findNavController(R.id.my_nav_host_fragment)
        val topLevelDestinations = setOf(
            R.id.live_dest,
            R.id.on_demand_dest,
            R.id.stories_dest,
            R.id.video_news_dest,
            R.id.more_dest)
        appBarConfiguration = AppBarConfiguration.Builder(topLevelDestinations)
            .setDrawerLayout(null)
            .setFallbackOnNavigateUpListener { false }
            .build()

        findViewById<Toolbar>(R.id.toolbar)?.let { setSupportActionBar(it) }

        // A null bundle means a fresh start rather than a recreation such as a rotation, so
        // autoplay is attempted only once per real launch.
        if (savedInstanceState == null) observeAutoPlay()

        setupBottomNavMenu(navHostFragment)
        setupActionBar(navHostFragment, appBarConfiguration)
        setUpActionBarVariations(navHostFragment)
        initMiniPlayer()
        // Runs after the navigation setup above, because push handling needs the nav controller
        // and the destination listener already in place.
        handlePushData(intent)

        initCookieManager()

        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottom_nav_view)
        val bottomNav = bottomNavigationView.getChildAt(0) as? ViewGroup

        // Remove the padding of each bottom navigation item's large label
        if (bottomNav != null) {
            for (i in 0 until bottomNav.childCount) {
                val iconView = bottomNav
                    .getChildAt(i)
                    .findViewById<View>(R.id.largeLabel)

                iconView?.apply {
                    setPadding(0,0,0,0)
                }
            }
        }
    }

    private fun loadConfig() {
        // GlobalScope is not tied to this activity, so the load keeps running even if the activity
        // is destroyed first.
        GlobalScope.launch {
            try {
                configRepository.loadConfig()
            } catch (exception: Exception) {
                Timber.d("Config call failed: ${exception.localizedMessage}")
            }
        }
    }

    /**
     * When the repository already has data, the cookies mirror the saved marketing and social
     * choices. Otherwise the current settings are saved with a false flag, and marketing plus
     * social cookies are switched on as defaults. The hide-banner cookie is set in both cases.
     */
    private fun initCookieManager() {
        gdprCookies = GdprCookies(this)
        gdprCookies.setHideBannerCookie()

        if (gdprRepository.hasData()) {
            gdprCookies.setMarketingEnabledCookie(gdprRepository.getSettings().marketingCookies)
            gdprCookies.setSocialMediaCookie(gdprRepository.getSettings().social)
        } else {
            gdprRepository.saveSettings(gdprRepository.getSettings(), false)
            gdprCookies.setMarketingEnabledCookie(true)
            gdprCookies.setSocialMediaCookie(GdprSettings.SOCIAL_ACTIVATED)
        }
    }

    /**
     * The coroutine runs in lifecycleScope, so it is cancelled if the activity is destroyed within
     * the 500 ms delay. In that case the live stream never starts.
     */
    private fun observeAutoPlay() {
        if (settingsViewModel.settings.isAutoPlay) {
            lifecycleScope.launch(Dispatchers.Main) {
                delay(500L)
                playerViewModel.playLiveStream()
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handlePushData(intent)
    }

    private fun handlePushData(intent: Intent?) {
        intent?.let {
            // An intent without a "category" extra leaves the let block early and causes no
            // navigation. The "url" extra may be null and is passed through as is.
            val category = it.getStringExtra("category") ?: return
            Timber.d("New Intent received with category $category")
            val navController = findNavController(R.id.my_nav_host_fragment)
            // A new PushNavigationController is built for every push, so it holds no state between
            // intents.
            val navigation = PushNavigationController(this, navController)
            navigation.navigate(category, it.getStringExtra("url"))
        }
    }

    override fun onResume() {
        super.onResume()
        playerViewModel.toggleAppInForeground(true)
        // Each resume schedules a new QdsInappWrapper session 3000 ms later. Pausing does not
        // cancel it; only destruction of the activity cancels the pending coroutine.
        lifecycleScope.launch (Dispatchers.Main) {
            delay(3000)
            openOewaFrom()
        }
    }

    fun openOewaFrom() {
        QdsInappWrapper(this).startSession("at_a_radiow","at")
    }

    override fun onPause() {
        super.onPause()
        playerViewModel.toggleAppInForeground(false)
    }

    private fun setupBottomNavMenu(navController: NavController) {
        this.findViewById<BottomNavigationView>(R.id.bottom_nav_view)?.let { bottomNavView ->
            bottomNavView.setupWithNavController(navController)
        }
    }

    private fun setupActionBar(
        navController: NavController,
        appBarConfig: AppBarConfiguration
    ) {
        setupActionBarWithNavController(navController, appBarConfig)
    }

    private fun setUpActionBarVariations(navController: NavController) {
        // Each branch hides or shows the chrome through toggleViews, whose arguments default to
        // all true, and then reports the destination's category. For example, info_dest passes
        // (false, true, false): toolbar only, no bottom bar and no mini player.
        navController.addOnDestinationChangedListener { _, destination, _ ->
            when (destination.id) {
                R.id.about_dest -> {
                    toggleViews()
                    oewaTracker.trackCategory(OewaPath.Builder()
                        .category(OewaPath.Categories.about()).build())
                }
                R.id.on_demand_dest -> {
                    toggleViews(true, false, true)
                    oewaTracker.trackCategory(OewaPath.Builder()
                        .category(OewaPath.Categories.onDemand()).build())
                }
                R.id.stories_dest -> {
                    toggleViews(miniPlayer = true)
                    oewaTracker.trackCategory(OewaPath.Builder()
                        .category(OewaPath.Categories.news()).build())
                }
                R.id.studio_dest -> {
                    toggleViews(true, false, true)
                    oewaTracker.trackCategory(OewaPath.Builder()
                        .category(OewaPath.Categories.studio()).build())
                }
                R.id.message_dest -> {
                    toggleViews()
                    oewaTracker.trackCategory(OewaPath.Builder()
                        .category(OewaPath.Categories.messageToOE3()).build())
                }
                R.id.podcasts_dest -> {
                    toggleViews()
                    oewaTracker.trackCategory(OewaPath.Builder()
                        .category(OewaPath.Categories.podcasts()).build())
                }
                R.id.podcasts_detail_dest -> {
                    toggleViews()
                    oewaTracker.trackCategory(OewaPath.Builder()
                        .category(OewaPath.Categories.podcastEpisodes()).build())
                }
                R.id.search_dest -> {
                    toggleViews(false, false, false)
                    oewaTracker.trackCategory(OewaPath.Builder()
                        .category(OewaPath.Categories.search()).build())
                }
                R.id.info_dest -> {
                    toggleViews(false, true, false)
                    oewaTracker.trackCategory(OewaPath.Builder()
                        .category(OewaPath.Categories.songDetails()).build())
                }
                R.id.favorites_dest -> {
                    toggleViews()
                    oewaTracker.trackCategory(OewaPath.Builder()
                        .category(OewaPath.Categories.favorites()).build())
                }
                R.id.settings_dest -> {
                    toggleViews()
                    oewaTracker.trackCategory(OewaPath.Builder()
                        .category(OewaPath.Categories.settings()).build())
                }
                R.id.more_dest -> {
                    toggleViews()
                    oewaTracker.trackCategory(OewaPath.Builder()
                        .category(OewaPath.Categories.more()).build())
                }
                R.id.alarm_dest -> {
                    toggleViews()
                    oewaTracker.trackCategory(OewaPath.Builder()
                        .category(OewaPath.Categories.alarm()).build())
                }
                R.id.traffic_list_dest -> {
                    toggleViews()
                    oewaTracker.trackCategory(OewaPath.Builder()
                        .category(OewaPath.Categories.traffic())
                        .action(OewaPath.Actions.toggleView())
                        .build())

                }
                R.id.traffic_map_dest -> {
                    toggleViews()
                    oewaTracker.trackCategory(OewaPath.Builder()
                        .category(OewaPath.Categories.traffic())
                        .build())

                }
                // The push destination changes only visibility and reports no category.
                R.id.push_dest -> {
                    toggleViews()
                }
                R.id.video_news_dest -> {
                    toggleViews()
                    oewaTracker.trackCategory(OewaPath.Builder()
                        .category(OewaPath.Categories.today()).build())
                }
                R.id.sleep_timer_dest -> {
                    toggleViews()
                    oewaTracker.trackCategory(OewaPath.Builder()
                        .category(OewaPath.Categories.sleepTimer()).build())
                }
                R.id.last_push_message_desc -> {
                    toggleViews()
                    oewaTracker.trackCategory(OewaPath.Builder()
                        .category(OewaPath.Categories.pushMessages()).build())
                }
                R.id.live_dest -> {
                    toggleViews(true, false, false)
                    // If the previous tracked path contains "sevendays/broadcast/", the player
                    // category is not reported when returning to the live screen.
                    if (!oewaTracker.previousPath.contains("sevendays/broadcast/")) {
                        oewaTracker.trackCategory(OewaPath.Builder()
                            .category(OewaPath.Categories.player()).build())
                    }
                }
                else -> {
                    toggleViews()
                }
            }
            // Runs after every destination change, whichever branch matched, so the custom title
            // view always reflects the current toolbar title.
            setupTitle()
        }
    }

    private fun setupTitle(){
        // Copies the toolbar's title into the separate toolbar_title TextView, then clears the
        // built-in title so the text is shown only once.
        findViewById<TextView>(R.id.toolbar_title).text = findViewById<Toolbar>(R.id.toolbar).title
        findViewById<Toolbar>(R.id.toolbar).title = ""
    }

    private fun toggleViews(showNavView: Boolean = true, showToolbar: Boolean = true, miniPlayer: Boolean = true) {
        findViewById<BottomNavigationView>(R.id.bottom_nav_view).visibility = if (showNavView) View.VISIBLE else View.GONE
        findViewById<Toolbar>(R.id.toolbar).visibility = if (showToolbar) View.VISIBLE else View.GONE
        // Always called, but toggleMiniPlayer acts only when the requested state differs from
        // miniPlayerVisible, so repeated navigation to similar screens does not replay the
        // animation.
        toggleMiniPlayer(miniPlayer)
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.my_nav_host_fragment)
        return navController.navigateUp()
    }

    private fun isAccessibilityManagerEnabled(): Boolean {
        val accessibilityManager: AccessibilityManager = getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        // Only the general enabled flag decides the result; touch exploration has no effect on it.
        val enabled = accessibilityManager.isEnabled
        accessibilityManager.isTouchExplorationEnabled
        return enabled
    }

    private fun initMiniPlayer() {
        // With accessibility services enabled, no MiniPlayerFragment is added. The container is
        // still shown and animated by toggleMiniPlayer, but it stays empty.
        if (isAccessibilityManagerEnabled()) return

        val miniPlayerFragment =
            MiniPlayerFragment()
        // replace() swaps out any fragment already in the container, so only one mini player
        // fragment is attached at a time.
        supportFragmentManager.beginTransaction()
            .replace(R.id.mini_player_container, miniPlayerFragment)
            .commit()
    }

    private fun toggleMiniPlayer(show: Boolean) {
        // Showing sets the flag only on a false-to-true change, and hiding only on true-to-false.
        // Repeated calls with the same value do nothing.
        if (!miniPlayerVisible && show) {
            doMiniPlayerAnimation(true)
            miniPlayerVisible = true
        } else if (miniPlayerVisible && !show) {
            doMiniPlayerAnimation(false)
            miniPlayerVisible = false
        }
    }

    /**
     * Showing makes the container visible and slides translationY from 300 to 0 over 300 ms.
     * Hiding slides it from 0 to 300 but leaves its visibility VISIBLE, so it is only moved down,
     * not removed from layout.
     */
    private fun doMiniPlayerAnimation(show: Boolean) {
        var start = 300f
        var end = 0f
        if (show) {
            findViewById<FrameLayout>(R.id.mini_player_container)
                .visibility = View.VISIBLE
        } else {
            start = 0f
            end = 300f
        }
        val animator = ValueAnimator.ofFloat(start, end)
        animator.duration = 300
        animator.addUpdateListener {
            // The update listener looks up the container on every frame and applies the current
            // animated offset as its vertical translation.
            val value = it.animatedValue as Float
            findViewById<FrameLayout>(R.id.mini_player_container)
                .translationY = value
        }
        animator.start()
    }
}
