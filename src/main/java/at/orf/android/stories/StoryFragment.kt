/*
 * Shows web pages in a WebView with pull-to-refresh and back/forward menu items. The start address
 * is the injected endpoint unless the navigation arguments carry a non-empty url. Every link the
 * page follows is intercepted: mailto and tel open matching apps, hosts under newsportal.example
 * load in place, and other hosts go to an external app. A refresh spinner is shown when loading
 * starts and cleared after a short delay. The menu items, assigned in onCreateOptionsMenu, are
 * dimmed and disabled from onPageFinished according to the WebView history.
 */
package at.orf.android.stories

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import at.orf.android.R
import at.orf.android.video.grantDrmPermission
import org.koin.android.ext.android.inject
import org.koin.core.qualifier.named

class StoryFragment : Fragment() {

    val url: String by inject(named("storyWebViewEndpoint"))
    /**
     * Holds the address last requested. It starts as the endpoint or argument url and is
     * overwritten on each intercepted link.
     */
    private var currentUrl: String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        currentUrl = url
        arguments?.let {
            val customUrl = StoryFragmentArgs.fromBundle(it).url
            // A null or empty argument keeps the injected endpoint.
            if (!customUrl.isNullOrEmpty()) {
                currentUrl = customUrl
            }
        }
        // Without this call onCreateOptionsMenu would not run, and next and back would stay
        // unassigned.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_story, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpWebView()
        loadUrl()
        initSwipeRefresh()
    }


    private fun initSwipeRefresh() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).apply {
            setOnRefreshListener {
                requireView().findViewById<WebView>(R.id.web_view).reload()
            }
        }
    }

    private fun showLoadingView() {
        // Posting defers the change until the view is laid out. The lambda looks the view up again
        // because the fragment's view may be gone by then.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).post {
            view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.isRefreshing = true
        }
    }

    fun hideLoadingView() {
        // Acts only while resumed. The 300 ms delay keeps the spinner visible briefly even for
        // fast loads.
        if (!isResumed) return
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).postDelayed({
            view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.isRefreshing = false
        }, 300)
    }

    private fun setUpWebView() {
        requireView().findViewById<WebView>(R.id.web_view).apply {
            settings.apply {
                javaScriptEnabled = true
            }

            requireView().findViewById<WebView>(R.id.web_view).grantDrmPermission()

            // Route every link through proceedUrl instead of letting the WebView load it directly
            webViewClient = object : WebViewClient() {

                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    hideLoadingView()

                    // Enable next/back
                    try {
                        // An alpha of 255 draws the icon fully opaque, while 100 dims it to signal
                        // there is no history in that direction.
                        if (view.canGoBack()) back.icon.alpha = 255 else back.icon.alpha = 100
                        if (view.canGoForward()) next.icon.alpha = 255 else next.icon.alpha = 100
                        back.isEnabled = view.canGoBack()
                        next.isEnabled = view.canGoForward()
                    } catch (exception: Exception) {
                        exception.printStackTrace()
                    }
                }

                // This String overload is used on older API levels. Both overloads return true, so
                // the WebView never loads the link itself and proceedUrl decides where it goes.
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    currentUrl = url
                    showLoadingView()
                    proceedUrl(url)
                    return true
                }

                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val url = request.url.toString()
                    currentUrl = url
                    showLoadingView()
                    proceedUrl(url)

                    return true
                }
            }
        }
    }

    private fun proceedUrl(url: String) {
        // The spinner is cleared on every branch, including links handed to other apps. For pages
        // loaded in place, onPageFinished clears it again.
        hideLoadingView()

        // Handle urls depending on their Uri scheme
        val uri = Uri.parse(url)
        when {
            url.startsWith("mailto:") -> {
                try { startActivity(Intent(Intent.ACTION_SENDTO, uri)) } catch (e: ActivityNotFoundException) { }
            }
            url.startsWith("tel:") -> {
                try { startActivity(Intent(Intent.ACTION_DIAL, uri)) } catch (e: ActivityNotFoundException) { }
            }
            else -> {
                // URIs without a host are treated as external.
                val host = uri.host ?: ""
                if (!isPortalHost(host)) {
                    try { startActivity(Intent(Intent.ACTION_VIEW, uri)) } catch (e: ActivityNotFoundException) { }
                } else {
                    requireView().findViewById<WebView>(R.id.web_view).loadUrl(url)
                }
            }
        }
    }

    /**
     * Matches the domain itself and any subdomain, ignoring case. notnewsportal.example fails
     * because the suffix check requires the leading dot.
     */
    private fun isPortalHost(host: String): Boolean {
        val name = host.lowercase()
        return name == "newsportal.example" || name.endsWith(".newsportal.example")
    }

    private fun loadUrl() {
        showLoadingView()
        requireView().findViewById<WebView>(R.id.web_view).loadUrl(currentUrl)
    }


    /**
     * Assigned only in onCreateOptionsMenu; onPageFinished guards access to these with try/catch.
     */
    lateinit var next: MenuItem
    lateinit var back: MenuItem


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_web_view, menu)
        next = menu.findItem(R.id.action_next)
        back = menu.findItem(R.id.action_back)

        super.onCreateOptionsMenu(menu, inflater)
    }


    /**
     * Both items report the click as handled even when there is no history to move through.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            R.id.action_next -> {
                if (requireView().findViewById<WebView>(R.id.web_view).canGoForward()) {
                    // The spinner is shown before navigating and is hidden again by
                    // onPageFinished.
                    showLoadingView()
                    requireView().findViewById<WebView>(R.id.web_view).goForward()
                }
                true
            }

            R.id.action_back -> {
                if (requireView().findViewById<WebView>(R.id.web_view).canGoBack()) {
                    showLoadingView()
                    requireView().findViewById<WebView>(R.id.web_view).goBack()
                }
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }
}
