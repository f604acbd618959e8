/*
 * One video news entry; only the video URL is guaranteed non-null.
 */
package at.orf.android.videonews.models

import at.orf.android.podcasts.models.Image
import org.joda.time.DateTime

data class VideoNews(
    val title: String?,
    val date: DateTime?,
    val image: Image?,
    val videoUrl: String
) {

}
