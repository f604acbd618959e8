/*
 * Navigation arguments for VideoNewsFragment: one nullable area, stored in a Bundle under the key
 * "area".
 */
package at.orf.android.videonews.ui

import android.os.Bundle
import androidx.navigation.NavArgs

data class VideoNewsFragmentArgs(
  val area: String?
) : NavArgs {
  @Suppress("CAST_NEVER_SUCCEEDS")
  fun toBundle(): Bundle {
    val __result = Bundle()
    __result.putString("area", this.area)
    return __result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): VideoNewsFragmentArgs {
      bundle.setClassLoader(VideoNewsFragmentArgs::class.java.classLoader)
      val __area : String?
      if (bundle.containsKey("area")) {
        __area = bundle.getString("area")
      } else {
        throw IllegalArgumentException("Required argument \"area\" is missing and does not have an android:defaultValue")
      }
      return VideoNewsFragmentArgs(__area)
    }
  }
}
