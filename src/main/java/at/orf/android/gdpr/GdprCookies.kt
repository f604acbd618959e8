/*
 * Writes consent cookies into the shared WebView cookie store, so that pages loaded later see the
 * user's choices for marketing, the consent banner and social media embeds. The constructor clears
 * session cookies and turns cookie acceptance on, so each new instance drops session-only values
 * such as the one-time social activation. Every setter builds a cookie string whose expiry comes
 * from the private DateTime extension and then calls propagate. Before Lollipop, propagate
 * persists the store through the sync manager; from Lollipop on, it uses flush.
 */
package at.orf.android.gdpr

import android.content.Context
import android.os.Build
import android.util.Log
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import java.util.Locale

class GdprCookies(context: Context) {

    private val cookieManager: CookieManager? = CookieManager.getInstance()
    /**
     * Created only on pre-Lollipop devices and null otherwise, so the sync call in propagate does
     * nothing on newer versions.
     */
    private var cookieSyncManager: CookieSyncManager? = null

    init {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            cookieSyncManager = CookieSyncManager.createInstance(context)
            cookieManager?.removeSessionCookie()
        } else {
            cookieManager?.removeSessionCookies(null)
        }

        cookieManager?.setAcceptCookie(true)
    }

    fun setMarketingEnabledCookie(enabled: Boolean) {

        val expirationTime = DateTime.now().plusMonths(18).cookieExpiresTimeFormat()

        Log.d("xxx", expirationTime)

        cookieManager?.setCookie(
                "orf.at", "oon-ds-ads=$enabled; expires=$expirationTime; domain=orf.at; path=/");

        propagate()
    }

    fun setHideBannerCookie() {

        val expirationTime = DateTime.now().plusMonths(18).cookieExpiresTimeFormat()

        cookieManager?.setCookie("orf.at", "oon-ds-banner-c=closed; expires=$expirationTime; domain=orf.at; path=/")

        propagate()
    }

    private fun propagate() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            cookieSyncManager?.sync()
        } else {
            cookieManager?.flush()
        }
    }

    fun setSocialMediaCookie(setting: Int) {

        // A setting that matches none of the three constants writes no cookie but still
        // propagates.
        if (setting == GdprSettings.SOCIAL_ACTIVATED) {

            val expirationTime = DateTime.now().plusMonths(18).cookieExpiresTimeFormat()

            cookieManager?.setCookie(
                    "orf.at", "oon-sm-activation=permanent; expires=$expirationTime; domain=orf.at; path=/");

        } else if (setting == GdprSettings.SOCIAL_ONLY_ONCE) {

            // With no expires attribute this is a session cookie, so it is removed the next time
            // this class is constructed.
            cookieManager?.setCookie(
                    "orf.at", "oon-sm-activation=session; domain=orf.at; path=/");
        } else if(setting == GdprSettings.SOCIAL_DEACTIVATED) {

            // An expiry 18 months in the past tells the cookie store to drop any existing
            // activation cookie.
            val expirationTime = DateTime.now().minusMonths(18).cookieExpiresTimeFormat()

            cookieManager?.setCookie("orf.at", "oon-sm-activation=; expires=$expirationTime; domain=orf.at; path=/")
        }

        propagate()
    }

    private fun DateTime.cookieExpiresTimeFormat(): String {
        // Converts to GMT and formats with the US locale so weekday and month names come out in
        // English, as the cookie expires syntax needs.
        return this.withZone(DateTimeZone.forID("GMT")).toString("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
    }
}
