/*
 * Carries the story fragment's single nullable url argument into and out of a navigation Bundle
 * under the key "url", so fromBundle rebuilds exactly what toBundle wrote.
 */
package at.orf.android.stories

import android.os.Bundle
import androidx.navigation.NavArgs

data class StoryFragmentArgs(
        val url: String?
) : NavArgs {
    fun toBundle() = Bundle().apply {
        putString("url", this@StoryFragmentArgs.url)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): StoryFragmentArgs {
            bundle.classLoader = StoryFragmentArgs::class.java.classLoader
            val __url : String?
            if (bundle.containsKey("url")) {
                __url = bundle.getString("url")
            } else {
                // The key must exist even though its stored value may be null; a missing key
                // throws instead of defaulting.
                throw IllegalArgumentException("Required argument \"url\" is missing and does not have an android:defaultValue")
            }
            return StoryFragmentArgs(__url)
        }
    }
}
