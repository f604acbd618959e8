package at.orf.android.webview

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

/**
 * This Fragment is basically a big wrapper around WebView.
 * The Url is given to the [Fragment] as [Bundle] in the method [create]
 *
 * This Bundle should be set as the argument in the Fragment.
 *
 * The Fragment has a custom [Menu] with back and forward navigation.
 */
class WebViewFragment : Fragment() {


    /**
     * The original URL which was passed in from the Bundle Argument
     */
    private var myUrl: String? = null
    private var title: String? = null
    /**
     * During the Lifecycle of the fragment this [currentUrl] can change.
     * So if the user clicks a link, the [currentUrl]
     * variable is different to [myUrl]
     */
    private var currentUrl: String? = null
    /**
     * Our [MenuItem] for navigation, enabled only when the [WebView] has something to navigate
     */
    lateinit var next: MenuItem
    lateinit var back: MenuItem


    /**
     * Arguments are read once here. Without arguments both URLs stay null and the options menu is
     * never requested.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            WebViewFragmentArgs.fromBundle(it).apply {
                myUrl = url
                this@WebViewFragment.title = title
                currentUrl = myUrl
                setHasOptionsMenu(true)
            }
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_web_view, container, false)
    }

    /**
     * Listening to [SwipeRefreshLayout]'s refreshes. If the user wants to refresh
     * that means, the page should reload itself. Even if we are on a page down
     * page. So we will not just use the original url.
     * For this we use [WebView.reload]. This returns to the same point in our history
     * and relaunches the the current page.
     */
    private fun setOnRefreshListener() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener {
            requireView().findViewById<WebView>(R.id.web_view).reload()
        }
    }

    private fun showLoadingView() {
        // This is posted so the spinner is set after the current layout work. The view is looked
        // up again because it may be gone by the time the message runs.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).post {
            view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.isRefreshing = true
        }
    }

    /**
     * Hides the loading view after a short delay, only while the fragment is resumed.
     */
    fun hideLoadingView() {
        if (isResumed) {
            // The spinner stays visible for 300 ms after the page finishes. The lookup through
            // view tolerates a view destroyed in the meantime.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).postDelayed({
                view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.apply {
                    isRefreshing = false
                }
            }, 300)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The client must be installed before the first load so that its callbacks see that load.
        setUpWebView()
        loadUrl()
        setOnRefreshListener()
    }


    /**
     * Enables JavaScript and installs a [WebViewClient] that handles link navigation
     * and updates the navigation menu items.
     */
    private fun setUpWebView() {
        with(requireView().findViewById<WebView>(R.id.web_view)) {
            settings.javaScriptEnabled = true // We enable JavaScript on the WebView
        }
        requireView().findViewById<WebView>(R.id.web_view).apply {
            webViewClient = object : WebViewClient() {
                //listen when the page is completely loaded
                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    hideLoadingView()
                    // back and next are lateinit and set only in onCreateOptionsMenu, so a page
                    // can finish before they exist. The catch absorbs that and leaves the items
                    // unchanged.
                    try {
                        if (view.canGoBack()) {
                            // Alpha 255 is fully opaque, while 100 of 255 dims the icon of an item
                            // with no history to move to.
                            back.icon.alpha = 255
                        } else {
                            back.icon.alpha = 100
                        }
                        if (view.canGoForward()) {
                            next.icon.alpha = 255
                        } else {
                            next.icon.alpha = 100
                        }
                        back.isEnabled = view.canGoBack()
                        next.isEnabled = view.canGoForward()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }


                // Returning true stops the WebView from loading the link itself. proceedUrl
                // decides instead, and loads ordinary links explicitly. This String overload and
                // the request overload below behave the same way.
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

    /**
     * Depending on the scheme in the url, we either open the default dialer, the default email provider
     * or we let the [WebView] do its magic and load the url
     *
     * @param url The full URL
     */
    private fun proceedUrl(url: String) {
        val uri = Uri.parse(url)
        // Only the literal prefix is checked, and case-sensitively. If no app handles the intent,
        // the link does nothing.
        if (url.startsWith("mailto:")) {
            try { startActivity(Intent(Intent.ACTION_SENDTO, uri)) } catch (e: ActivityNotFoundException) { }
        } else if (url.startsWith("tel:")) {
            try { startActivity(Intent(Intent.ACTION_DIAL, uri)) } catch (e: ActivityNotFoundException) { }
        } else {
            requireView().findViewById<WebView>(R.id.web_view).loadUrl(url)
        }
    }

    /**
     * Load our url from the Bundle Argument with [WebView.loadUrl]
     */
    private fun loadUrl() {
        showLoadingView()
        requireView().findViewById<WebView>(R.id.web_view).apply {
            loadUrl(myUrl)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_web_view, menu)
        next = menu.findItem(R.id.action_next)
        back = menu.findItem(R.id.action_back)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.action_next -> {
                if (requireView().findViewById<WebView>(R.id.web_view).canGoForward()) {
                    showLoadingView()
                    requireView().findViewById<WebView>(R.id.web_view).goForward()
                }
                // The click is consumed even when there is no history to move to.
                return true
            }
            R.id.action_back -> {
                if (requireView().findViewById<WebView>(R.id.web_view).canGoBack()) {
                    showLoadingView()
                    requireView().findViewById<WebView>(R.id.web_view).goBack()
                }
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }

    }

    companion object {
        private const val ARG_URL = "url"

        /**
         * You can call this method as your Fragment constructor.
         * It creates a Fragment with the given [url] and puts the parameters into the arguments
         * @return a new [WebViewFragment] instance
         */
        fun create(url: String): Fragment {
            val fragment = WebViewFragment()
            val args = Bundle()
            // The key is "url", the same key WebViewFragmentArgs reads the url from.
            args.putString(ARG_URL, url)
            fragment.arguments = args
            return fragment
        }
    }

}
