/*
 * Moves the title and the current song for the info screen into and out of a Bundle. toBundle
 * stores the song as Parcelable or Serializable, depending on what CurrentSong implements.
 * fromBundle reads both keys back and throws when one is absent.
 */
package at.orf.android.player

import android.os.Bundle
import android.os.Parcelable

import androidx.navigation.NavArgs

import at.orf.android.models.CurrentSong

import java.io.Serializable

data class InfoFragmentArgs(
  val title: String,
  val currentSong: CurrentSong?
) : NavArgs {
  @Suppress("CAST_NEVER_SUCCEEDS")
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("title", this.title)
    // The check uses the declared class, so every instance takes the same branch. A null song is
    // still written under its key.
    if (Parcelable::class.java.isAssignableFrom(CurrentSong::class.java)) {
      result.putParcelable("currentSong", this.currentSong as Parcelable?)
    } else if (Serializable::class.java.isAssignableFrom(CurrentSong::class.java)) {
      result.putSerializable("currentSong", this.currentSong as Serializable?)
    } else {
      throw UnsupportedOperationException(CurrentSong::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): InfoFragmentArgs {
      // Lets the Bundle unmarshal app classes such as CurrentSong using this class loader.
      bundle.classLoader = InfoFragmentArgs::class.java.classLoader
      val __title : String?
      if (bundle.containsKey("title")) {
        __title = bundle.getString("title")
        if (__title == null) {
          throw IllegalArgumentException("Argument \"title\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"title\" is missing and does not have an android:defaultValue")
      }
      // The key must exist even though its value may be null, because no default is declared.
      val __currentSong : CurrentSong?
      if (bundle.containsKey("currentSong")) {
        if (Parcelable::class.java.isAssignableFrom(CurrentSong::class.java) ||
            Serializable::class.java.isAssignableFrom(CurrentSong::class.java)) {
          __currentSong = bundle.get("currentSong") as CurrentSong?
        } else {
          throw UnsupportedOperationException(CurrentSong::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"currentSong\" is missing and does not have an android:defaultValue")
      }
      return InfoFragmentArgs(__title, __currentSong)
    }
  }
}
