/*
 * Fills the header row of the podcast detail list with the podcast title, the info text passed in,
 * and a cover image fetched by Glide. create inflates the header layout for the adapter.
 */
package at.orf.android.podcasts.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.R
import at.orf.android.podcasts.models.PodcastDetail
import com.bumptech.glide.Glide

class PodcastDetailHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    fun bind(podcastDetail: PodcastDetail, info: String?) {
        itemView.findViewById<TextView>(R.id.title)?.text = podcastDetail.title
        itemView.findViewById<TextView>(R.id.text)?.text = info
        // With no image source, the ImageView keeps whatever it showed before, because nothing
        // clears it here.
        podcastDetail.image?.src?.let { image ->
            Glide.with(itemView.context)
                .load(image)
                .into(itemView.findViewById<ImageView>(R.id.image))
        }
    }

    companion object {
        fun create(parent: ViewGroup): PodcastDetailHeaderViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_player_podcast_header, parent, false)
            return PodcastDetailHeaderViewHolder(view)
        }
    }
}
