/*
 * Plays a local HTML animation in a transparent WebView. Three seconds after the page finishes
 * loading, it opens the GDPR screen and closes itself. The "category" and "url" extras it was
 * started with are copied to the next screen when present.
 */
package at.orf.android.splash

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Window
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import at.orf.android.R
import at.orf.android.gdpr.GdprActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SplashActivity : AppCompatActivity() {

    private fun hideToolbar() {
        // requestFeature must be called before setContentView, which is why onCreate calls
        // hideToolbar first.
        window.requestFeature(Window.FEATURE_ACTION_BAR)
        supportActionBar?.hide()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        hideToolbar()
        setContentView(R.layout.activity_splash)

        // The client is installed before loadUrl so that onPageFinished is reported for the
        // animation page.
        setupWebView()
        loadUrl()
    }

    private fun setupWebView() {
        findViewById<WebView>(R.id.webView).setBackgroundColor(Color.TRANSPARENT)

        // Continue to the GDPR screen three seconds after the animation page has loaded
        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // Running in lifecycleScope means the delayed navigation is cancelled if the
                // activity is destroyed during the wait.
                lifecycleScope.launch(Dispatchers.Main) {
                    delay(3000)
                    loadGdpr()
                }
            }
        }
    }

    private fun loadUrl() {
        findViewById<WebView>(R.id.webView).loadUrl("file:///android_asset/animation.html")
    }

    private fun loadGdpr() {
        // Forward the extras passed to the splash screen
        val intent = Intent(this, GdprActivity::class.java).apply {
            this@SplashActivity.intent.getStringExtra("category")?.let {
                putExtra("category", it)
            }
            this@SplashActivity.intent.getStringExtra("url")?.let { putExtra("url", it) }
        }
        startActivity(intent)
        // Finishing removes the splash from the back stack, so Back from the GDPR screen does not
        // return here.
        finish()
    }
}
