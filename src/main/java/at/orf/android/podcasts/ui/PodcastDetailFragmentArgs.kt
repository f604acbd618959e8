/*
 * Carries the three arguments the podcast detail screen is opened with, and converts them to and
 * from a Bundle under the keys feedXmlUrl, feedSpotifyUrl and info. toBundle writes all three
 * keys, including null values, and fromBundle reads them back. A Bundle made by toBundle therefore
 * passes fromBundle's checks.
 */
package at.orf.android.podcasts.ui

import android.os.Bundle
import androidx.navigation.NavArgs

data class PodcastDetailFragmentArgs(
    val feedXmlUrl: String,
    val feedSpotifyUrl: String?,
    val info: String?
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("feedXmlUrl", this.feedXmlUrl)
        result.putString("feedSpotifyUrl", this.feedSpotifyUrl)
        result.putString("info", this.info)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): PodcastDetailFragmentArgs {
            // The class loader is set before any read, so that stored values are unparcelled with
            // this app's classes.
            bundle.classLoader = PodcastDetailFragmentArgs::class.java.classLoader
            val __feedXmlUrl : String?
            if (bundle.containsKey("feedXmlUrl")) {
                __feedXmlUrl = bundle.getString("feedXmlUrl")
                if (__feedXmlUrl == null) {
                    throw IllegalArgumentException("Argument \"feedXmlUrl\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"feedXmlUrl\" is missing and does not have an android:defaultValue")
            }
            val __feedSpotifyUrl : String?
            if (bundle.containsKey("feedSpotifyUrl")) {
                __feedSpotifyUrl = bundle.getString("feedSpotifyUrl")
            } else {
                throw IllegalArgumentException("Required argument \"feedSpotifyUrl\" is missing and does not have an android:defaultValue")
            }
            val __info : String?
            if (bundle.containsKey("info")) {
                __info = bundle.getString("info")
            } else {
                throw IllegalArgumentException("Required argument \"info\" is missing and does not have an android:defaultValue")
            }
            return PodcastDetailFragmentArgs(__feedXmlUrl, __feedSpotifyUrl, __info)
        }
    }
}
