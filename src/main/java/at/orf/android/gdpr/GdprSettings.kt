package at.orf.android.gdpr

import org.joda.time.DateTime

class GdprSettings {
    companion object {
        val SOCIAL_ACTIVATED = 0
        var SOCIAL_ONLY_ONCE = 1
            private set
        var SOCIAL_DEACTIVATED = 2
            private set
    }

    var savedAt: DateTime? = null
    var marketingCookies = false
    var social: Int = 0
    var fromSplash: Boolean = false
}
