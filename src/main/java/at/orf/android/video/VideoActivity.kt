/*
 * Plays a web video page full screen in a WebView and can move it into picture-in-picture. The
 * companion start methods each put at most one extra on the intent. onCreate copies those extras
 * into fields, sets up the WebView and shows the picture-in-picture button only where the platform
 * supports it. onStart first fetches the advertising id asynchronously. Only then does it expose
 * the id to the page through a JavaScript interface and load the address built from the fields.
 * Links the page tries to open are handed to other apps instead of loading in the WebView.
 */
package at.orf.android.video

import android.annotation.TargetApi
import android.app.PictureInPictureParams
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Rational
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import at.orf.android.R
import at.orf.orfads.AdvertisingIdTask
import at.orf.orfads.AdvertisingInfo
import kotlinx.android.synthetic.main.activity_video.*

const val EPISODE_ID = "episodeId"
const val PARAMS = "params"
const val SEGMENT_ID = "segmentId"
const val URL = "url"
const val VOD = "vod"

class VideoActivity: AppCompatActivity() {

    /**
     * These are set once in onCreate. getVideoUrl checks them in the order segment, episode, vod,
     * params, url.
     */
    private var segmentId: String? = null
    private var episodeId: String? = null
    private var params: String? = null
    private var vod: String? = null
    private var url: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)
        // Keeps the display on for as long as this window is visible during playback.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        segmentId = intent?.getStringExtra(SEGMENT_ID)
        episodeId = intent?.getStringExtra(EPISODE_ID)
        params = intent?.getStringExtra(PARAMS)
        vod = intent?.getStringExtra(VOD)
        url = intent?.getStringExtra(URL)

        initWebView()
        initPipClick()
        togglePipControlsIfSupported()
    }

    private fun initWebView() {
        web_view.settings.javaScriptEnabled = true
        web_view.settings.domStorageEnabled = true
        // Skips the cache, so every load fetches the page from the network.
        web_view.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        // Lets the page start playback without the user tapping it first.
        web_view.settings.mediaPlaybackRequiresUserGesture = false
        web_view.setBackgroundColor(Color.BLACK)

        // Replaces the WebView's chrome client with one that grants protected media (DRM)
        // requests.
        web_view.grantDrmPermission()

        // Both overloads route through handleUri, which always returns true. The WebView therefore
        // never loads a clicked link itself.
        web_view.webViewClient = object : WebViewClient() {
            @Suppress("OverridingDeprecatedMember")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return handleUri(Uri.parse(url))
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                return handleUri(request.url)
            }
        }
    }

    private fun initPipClick() {
        // The safe call skips the listener when the layout has no toggle_pip view.
        toggle_pip?.setOnClickListener {
            supportEnterPictureInPictureMode()
        }
    }

    private fun togglePipControlsIfSupported() {
        if (isPictureInPictureSupported()) {
            toggle_pip?.visibility = View.VISIBLE
        } else {
            toggle_pip?.visibility = View.GONE
        }
    }

    /**
     * Pressing Home or switching apps moves the video into picture-in-picture instead of leaving
     * it behind.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        supportEnterPictureInPictureMode()
    }

    private fun supportEnterPictureInPictureMode() {
        if (isPictureInPictureSupported()) {
            // The ratio comes from the WebView's current size; for example, 1920 by 1080 pixels
            // gives 1920/1080.
            val aspectRatio = Rational(web_view.width, web_view.height)
            // This overload needs API 26, and the isPictureInPictureSupported check above guards
            // it.
            enterPictureInPictureMode(
                PictureInPictureParams.Builder()
                    .setAspectRatio(aspectRatio)
                    .build()
            )
        }
    }

    /**
     * The check is true only on API 26 (O) and above.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun isPictureInPictureSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // INVISIBLE hides the button but keeps its layout space. Leaving picture-in-picture shows
        // it again.
        if (isInPictureInPictureMode) {
            toggle_pip.visibility = View.INVISIBLE
        } else {
            toggle_pip.visibility = View.VISIBLE
        }
    }

    override fun onStart() {
        super.onStart()
        // This runs on every start, so coming back to the activity fetches the id again and
        // reloads the page.
        getAdvertisingIdAndStartPlayer()
    }

    private fun getAdvertisingIdAndStartPlayer() {
        // The page loads only in this callback, after the advertising id lookup has finished.
        AdvertisingIdTask(this, object : AdvertisingIdTask.OnAdvertisingIdFinished {
            override fun onAdvertisingIdFinished(advertisingInfo: AdvertisingInfo) {
                loadUrl(advertisingInfo.advertId)
            }
        }).execute()
    }

    private fun loadUrl(advertId: String?) {
        // The interface is registered before loadUrl so the page can call
        // orfonapp.getAdvertisingId() once it loads.
        web_view.addJavascriptInterface(OrfOnJavaScriptInterface(advertId), "orfonapp")
        web_view.loadUrl(getVideoUrl())
    }

    // Every link from the page is handed to an external app
    private fun handleUri(uri: Uri): Boolean {
        // When no app can handle the link, the exception is swallowed and the link is silently
        // dropped.
        try { startActivity(Intent(Intent.ACTION_VIEW, uri)) } catch (e: ActivityNotFoundException) { }

        return true
    }

    /**
     * Only the first non-null field is used; for example, a segmentId of "42" gives the endpoint
     * followed by #/segment/42. A vod of "abc" gives the endpoint followed by ?vod#abc.
     */
    private fun getVideoUrl() = when {
        segmentId != null -> "${getEndpoint()}#/segment/$segmentId"
        episodeId != null -> "${getEndpoint()}#/episode/$episodeId"
        vod != null -> "${getEndpoint()}?${VOD}#${vod}"
        params != null -> "${getEndpoint()}#$params"
        // A url extra replaces the endpoint completely, rather than being appended to it.
        url != null -> url.toString()
        else -> getEndpoint()
    }

    private fun getEndpoint(): String {
        return "https://appfeeds.example/RadioAppBackend/Content/Live/oe3livecam.html"
    }

    private inner class OrfOnJavaScriptInterface(val advertId: String?) {
        @JavascriptInterface
        fun getAdvertisingId() = advertId
    }

    companion object {
        /**
         * A null context builds the intent but starts nothing.
         */
        fun start(context: Context?) {
            val intent = Intent(context, VideoActivity::class.java)
            context?.startActivity(intent)
        }

        /**
         * A null segmentId is stored as a null extra. onCreate then reads null, and the activity
         * falls back to the plain endpoint.
         */
        fun startWithSegment(context: Context?, segmentId: String? = null) {
            val intent = Intent(context, VideoActivity::class.java).apply {
                putExtra(SEGMENT_ID, segmentId)
            }
            context?.startActivity(intent)
        }

        fun startWithEpisode(context: Context?, episodeId: String? = null) {
            val intent = Intent(context, VideoActivity::class.java).apply {
                putExtra(EPISODE_ID, episodeId)
            }
            context?.startActivity(intent)
        }

        fun startWithUrl(context: Context?, url: String? = null) {
            val intent = Intent(context, VideoActivity::class.java).apply {
                putExtra(URL, url)
            }
            context?.startActivity(intent)
        }
    }
}
