/*
 * Sends a push message key and URL to an in-app destination on the given NavController. Keys are
 * matched by substring in a fixed order, so a key that contains several constants goes to the
 * first match. A null key does nothing.
 */
package at.orf.android.push.util

import android.content.Context
import android.os.Bundle
import androidx.navigation.NavController
import at.orf.android.R
import at.orf.android.push.models.BREAKING_NEWS
import at.orf.android.push.models.KOMPAKT
import at.orf.android.push.models.KOMPAKT_SUEDTIROL
import at.orf.android.stories.StoryFragmentArgs
import at.orf.android.videonews.ui.VideoNewsFragmentArgs

class PushNavigationController(val context: Context?, val navController: NavController) {

    fun navigate(key: String?, url: String?) {
        key?.let {
            if (key.contains(KOMPAKT)) {
                // A key reaches this check only if it also contains KOMPAKT. The area argument is
                // null when context is null.
                if (key.contains(KOMPAKT_SUEDTIROL)) {
                    val args = VideoNewsFragmentArgs(
                        area = context?.getString(R.string.area_suedtirol)
                    )
                    navController.navigate(R.id.video_news_dest, args.toBundle())
                } else {
                    navController.navigate(R.id.video_news_dest)
                }
            } else if (key.contains(BREAKING_NEWS)) {
                val args = StoryFragmentArgs(url = url)
                navController.navigate(R.id.stories_dest, args.toBundle())
            } else {
                navController.navigate(R.id.last_push_message_desc)
            }
        }
    }
}
