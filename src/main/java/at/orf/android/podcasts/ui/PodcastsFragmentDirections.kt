/*
 * Builds the navigation action from the podcasts screen to the podcast detail screen, packing the
 * feed URLs and info text into the Bundle that the navigation component hands to the destination.
 */
package at.orf.android.podcasts.ui

import android.os.Bundle
import androidx.navigation.NavDirections
import at.orf.android.R

class PodcastsFragmentDirections private constructor() {
  companion object {
    fun actionPodcastsDestToPodcastsDetailDest(
        feedXmlUrl: String,
        feedSpotifyUrl: String?,
        info: String?
    ): NavDirections = ActionPodcastsDestToPodcastsDetailDest(feedXmlUrl, feedSpotifyUrl, info)
  }

  private data class ActionPodcastsDestToPodcastsDetailDest(
    public val feedXmlUrl: String,
    public val feedSpotifyUrl: String?,
    public val info: String?
  ) : NavDirections {
    override fun getArguments(): Bundle {
      val result = Bundle()
      // The keys must match the detail destination's argument names; a null feedSpotifyUrl or info
      // is stored as null under its key.
      result.putString("feedXmlUrl", this.feedXmlUrl)
      result.putString("feedSpotifyUrl", this.feedSpotifyUrl)
      result.putString("info", this.info)
      return result
    }

    override fun getActionId(): Int = R.id.action_podcasts_dest_to_podcasts_detail_dest
  }
}
