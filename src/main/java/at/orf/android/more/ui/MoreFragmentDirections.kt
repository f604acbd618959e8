/*
 * Builds the navigation actions that lead from the more screen to each of its destinations. Most
 * factories wrap only an action id in ActionOnlyNavDirections. The push-topics action is a private
 * data class that also carries a title and an optional PushTopic, and it packs both into a Bundle
 * under the keys "title" and "topic" when arguments are requested. The private constructor leaves
 * the companion factories as the only way to obtain actions.
 */
package at.orf.android.more.ui

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import at.orf.android.R
import at.orf.android.push.models.PushTopic
import java.io.Serializable

class MoreFragmentDirections private constructor() {
  private data class ActionMoreDestToPushTopicsFragment(
    public val title: String,
    public val topic: PushTopic?
  ) : NavDirections {
    public override fun getActionId(): Int = R.id.action_more_dest_to_pushTopicsFragment

    public override fun getArguments(): Bundle {
      val result = Bundle()
      result.putString("title", this.title)
      // The check tests the class, not the value, so a null topic still takes the Parcelable or
      // Serializable branch and is stored as null.
      if (Parcelable::class.java.isAssignableFrom(PushTopic::class.java)) {
        result.putParcelable("topic", this.topic as Parcelable?)
      } else if (Serializable::class.java.isAssignableFrom(PushTopic::class.java)) {
        result.putSerializable("topic", this.topic as Serializable?)
      } else {
        // If PushTopic is neither Parcelable nor Serializable, every call to getArguments throws,
        // so navigating with this action fails.
        throw UnsupportedOperationException(PushTopic::class.java.getName() +
            " must implement Parcelable or Serializable or must be an Enum.")
      }
      return result
    }
  }

  public companion object {
    public fun actionMoreDestToTrafficMapFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_more_dest_to_trafficMapFragment)

    public fun actionMoreDestToMessageToOe3Fragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_more_dest_to_messageToOe3Fragment)

    public fun actionMoreDestToPodcastsFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_more_dest_to_podcastsFragment)

    public fun actionMoreDestToAlarmFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_more_dest_to_alarmFragment)

    public fun actionMoreDestToPushTopicsFragment(title: String, topic: PushTopic?): NavDirections
        = ActionMoreDestToPushTopicsFragment(title, topic)

    public fun actionMoreDestToSleepTimerDest(): NavDirections =
        ActionOnlyNavDirections(R.id.action_more_dest_to_sleep_timer_dest)

    public fun actionMoreDestToFavoritesFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_more_dest_to_favoritesFragment)

    public fun actionMoreDestToAboutDest(): NavDirections =
        ActionOnlyNavDirections(R.id.action_more_dest_to_about_dest)
  }
}
