/*
 * Builds OEWA tracking path strings from a fixed prefix, a region segment that depends on the
 * build flavor, and optional category and action segments. Categories and Actions supply the
 * segment strings that callers pass to Builder. build returns a plain String rather than an
 * OewaPath.
 */
package at.orf.android.oe3.oewa

import at.orf.android.BuildConfig

class OewaPath(val path: String) {
    data class Builder(var category: String? = null, var action: String? = null) {
        fun category(category: String?) = apply { this.category = category }
        fun action(action: String?) = apply { this.action = action }

        /**
         * Only the "vorarlberg" flavor maps to "vbg"; every other flavor maps to "wie".
         */
        fun oewaVariant() = when (BuildConfig.FLAVOR) {
            "vorarlberg" -> "vbg"
            else -> "wie"
        }

        /**
         * Null or empty segments are skipped, and each kept segment ends in a slash. For example,
         * category "news" and action "live" on a non-vorarlberg build give
         * "RedCont/KulturUndFreizeit/Musik/ta2regradio/wie/news/live/", while a bare Builder()
         * gives ".../wie/".
         */
        fun build(): String {
            var path = "RedCont/KulturUndFreizeit/Musik/ta2regradio/${oewaVariant()}/"

            if (!category.isNullOrEmpty()) path += "$category/"
            if (!action.isNullOrEmpty()) path += "$action/"
            return path
        }
    }

    object Actions {
        /**
         * Action strings can contain slashes, so a single action can add several path levels. For
         * example, sevenDays(3) appends "sevendays/day/3/".
         */
        fun sevenDaysSelectBroadcast(broadcastProgramKey: String) = "sevendays/broadcast/$broadcastProgramKey"
        fun sevenDaysSelectFeatured(highlightProgramKey: String) = "sevendays/featured/$highlightProgramKey"
        fun sevenDaysFeatured() = "sevendays/featured"
        fun sevenDays(day: Int) = "sevendays/day/$day"

        fun timelineSelectItem(broadcastItem: String) = "timeline/broadcastItem/$broadcastItem"

        fun live() = "live"
        fun playPause() = "button-play-pause"
        fun toggleView() = "toggle-view"

        fun togglePushService() = "toggle-push-service"
    }

    object Categories {
        fun promo() = "promo"
        fun player() = "player"
        fun playerBar() = "player-bar"
        fun news() = "news"
        fun newsDetail() = "news-detail"
        fun today() = "today"
        fun todayVideo() = "today-video"
        fun favorites() = "favorites"
        fun forceUpdate() = "force-update"
        fun onDemand() = "ondemand"
        fun podcasts() = "podcasts"
        fun podcastEpisodes() = "podcast-episodes"
        fun more() = "more"
        fun search() = "search"
        fun traffic() = "traffic"
        fun liveCam() = "live-cam"
        fun alarm() = "alarm"
        fun sleepTimer() = "sleep-timer"
        fun studio() = "studio"
        fun about() = "about"
        fun settings() = "settings"
        fun messageToOE3() = "message-to-OE3"
        fun pushMessages() = "push-messages"
        fun pushService() = "push-service"
        fun pushServiceDetails() = "push-service-details"
        fun moderatorInfo() = "moderator-info"
        fun songDetails() = "song-details"
        fun appDidBecomeActive() = "appDidBecomeActive"
    }
}
