/*
 * Shows a web page in a WebView with JavaScript on, wrapped in a SwipeRefreshLayout whose spinner
 * serves as the loading indicator. The address comes from the arguments set by create, or else
 * from the built-in default. Once the view exists, the client and the refresh listener are set up
 * before the first load. Tapped links load in the same WebView and update currentUrl; the spinner
 * is shown on each load and hidden shortly after a page finishes.
 */
package at.orf.android.gdpr

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import at.orf.android.R

const val KEY_URL = "KEY_URL"

class GdprReadFragment : Fragment() {

    companion object {
        /**
         * A null url is stored as null, and onCreate then keeps the default address.
         */
        fun create(url: String?): GdprReadFragment {
            return GdprReadFragment().apply {
                arguments = Bundle().apply {
                    putString(KEY_URL, url)
                }
            }
        }
    }

    private var currentUrl: String = "https://broadcaster.example/m/stories/datenschutz"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Missing arguments and a null value both keep the default.
        currentUrl = arguments?.getString(KEY_URL) ?: currentUrl
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_gdpr_read, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The client must be set before loadUrl so that the first page's onPageFinished clears the
        // spinner.
        setUpWebView()
        setOnRefreshListener()
        loadUrl()
    }

    private fun setUpWebView() {
        requireView().findViewById<WebView>(R.id.webView).apply {
            settings.apply {
                javaScriptEnabled = true
            }
        }
        requireView().findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                hideLoadingView()
            }

            // Returning true after loading the link here keeps every navigation inside this
            // WebView, with currentUrl tracking the latest page.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                currentUrl = url
                showLoadingView()
                view.loadUrl(currentUrl)
                return true
            }
        }
    }

    private fun loadUrl() {
        showLoadingView()
        requireView().findViewById<WebView>(R.id.webView).apply {
            loadUrl(currentUrl)
        }
    }

    private fun setOnRefreshListener() {
        // The layout turns its own spinner on when pulled, and onPageFinished turns it off.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            requireView().findViewById<WebView>(R.id.webView).reload()
        }
    }

    private fun showLoadingView() {
        // The change is posted to the layout's queue, so the spinner is set on a later UI pass and
        // not during view setup.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).post {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
        }
    }

    fun hideLoadingView() {
        // If a page finishes while the fragment is not resumed, the spinner is not cleared here.
        if (isResumed) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).postDelayed({
                // The view may be destroyed within the 300 ms, so view? is used; requireView would
                // throw.
                view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
            }, 300)
        }
    }
}
