/*
 * Shows one podcast as its cover image. When tapped, it passes the podcast's XML feed URL, Spotify
 * URL and info to the callback. bind stores the podcast that the click listener reads, then loads
 * or clears the image.
 */
package at.orf.android.podcasts.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.R
import at.orf.android.podcasts.models.Podcast
import com.bumptech.glide.Glide

class PodcastViewHolder(
    view: View,
    clickCallback: ((String, String?, String?) -> Unit)
) : RecyclerView.ViewHolder(view) {

    private var podcast: Podcast? = null

    init {
        view.setOnClickListener {
            // Without an XML feed URL the tap is ignored, while the other two values may be null.
            podcast?.getXmlFeedUrl()?.let {
                clickCallback.invoke(it, podcast?.getSpotifyUrl(), podcast?.info)
            }
        }

    }

    fun bind(podcast: Podcast?) {
        this.podcast = podcast
        loadImage()
    }

    /**
     * Loads the cover when a source exists and otherwise clears the ImageView, so a recycled row
     * does not keep the previous podcast's cover.
     */
    private fun loadImage() = podcast?.image?.src?.let {
        Glide.with(itemView.context)
            .load(it)
            .into(itemView.findViewById<ImageView>(R.id.image))
    } ?: Glide.with(itemView.context).clear(itemView.findViewById<ImageView>(R.id.image))

    companion object {
        fun create(parent: ViewGroup, clickCallback: (String, String?, String?) -> Unit): PodcastViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_podcast, parent, false)
            return PodcastViewHolder(view, clickCallback)
        }
    }
}
