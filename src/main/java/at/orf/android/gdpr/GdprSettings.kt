/*
 * Holds the privacy choices. social is one of the SOCIAL_ constants and defaults to
 * SOCIAL_ACTIVATED.
 */
package at.orf.android.gdpr

import org.joda.time.DateTime

class GdprSettings {
    companion object {
        const val SOCIAL_ACTIVATED = 0
        const val SOCIAL_ONLY_ONCE = 1
        const val SOCIAL_DEACTIVATED = 2
    }

    var savedAt: DateTime? = null
    var marketingCookies = false
    var social: Int = 0
    var fromSplash: Boolean = false
}
