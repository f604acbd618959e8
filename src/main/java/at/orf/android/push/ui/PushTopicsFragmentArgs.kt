/*
 * Moves the title and the optional topic for the push topics screen in and out of a Bundle.
 * toBundle writes them under the keys "title" and "topic", and fromBundle reads them back,
 * requiring both keys even when the topic is null.
 */
package at.orf.android.push.ui

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import at.orf.android.push.models.PushTopic
import java.io.Serializable

data class PushTopicsFragmentArgs(
  val title: String,
  val topic: PushTopic?
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("title", this.title)
    // Picks the Bundle method by checking at runtime how PushTopic can be stored. A type that is
    // neither Parcelable nor Serializable throws here.
    if (Parcelable::class.java.isAssignableFrom(PushTopic::class.java)) {
      result.putParcelable("topic", this.topic as Parcelable?)
    } else if (Serializable::class.java.isAssignableFrom(PushTopic::class.java)) {
      result.putSerializable("topic", this.topic as Serializable?)
    } else {
      throw UnsupportedOperationException(PushTopic::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
    }
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): PushTopicsFragmentArgs {
      // Setting the class loader lets the bundle rebuild the stored PushTopic.
      bundle.classLoader = PushTopicsFragmentArgs::class.java.classLoader
      val __title : String
      if (bundle.containsKey("title")) {
        __title = bundle.getString("title") ?: throw IllegalArgumentException("Argument \"title\" is marked as non-null but was passed a null value.")
      } else {
        throw IllegalArgumentException("Required argument \"title\" is missing and does not have an android:defaultValue")
      }
      val __topic : PushTopic?
      if (bundle.containsKey("topic")) {
        if (Parcelable::class.java.isAssignableFrom(PushTopic::class.java) || Serializable::class.java.isAssignableFrom(PushTopic::class.java)) {
          __topic = bundle.get("topic") as PushTopic?
        } else {
          throw UnsupportedOperationException(PushTopic::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"topic\" is missing and does not have an android:defaultValue")
      }
      return PushTopicsFragmentArgs(__title, __topic)
    }
  }
}
