/*
 * Builds navigation directions for the push topics screen: one action that reopens the same
 * destination with a title and optional topic, and one action without arguments to the last push
 * message screen. The constructor is private, so callers get directions only through the companion
 * factories.
 */
package at.orf.android.push.ui

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import at.orf.android.R
import at.orf.android.push.models.PushTopic
import java.io.Serializable

class PushTopicsFragmentDirections private constructor() {
  private data class ActionPushDestSelf(
    val title: String,
    val topic: PushTopic?
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_push_dest_self

    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putString("title", this.title)
      // The type of PushTopic is checked at runtime to choose Parcelable or Serializable storage.
      // A null topic is still stored under "topic" in either case.
      if (Parcelable::class.java.isAssignableFrom(PushTopic::class.java)) {
        result.putParcelable("topic", this.topic as Parcelable?)
      } else if (Serializable::class.java.isAssignableFrom(PushTopic::class.java)) {
        result.putSerializable("topic", this.topic as Serializable?)
      } else {
        throw UnsupportedOperationException(PushTopic::class.java.name +
            " must implement Parcelable or Serializable or must be an Enum.")
      }
      return result
    }
  }

  companion object {
    public fun actionPushDestSelf(title: String, topic: PushTopic?): NavDirections =
        ActionPushDestSelf(title, topic)

    public fun actionPushDestToLastPushMessageDesc(): NavDirections =
        ActionOnlyNavDirections(R.id.action_push_dest_to_last_push_message_desc)
  }
}
