/*
 * Displays one episode row with its title, its duration and a play state, and reports taps on the
 * row to the callback given at creation. bind stores the episode that the click listener set up in
 * init reads later, so a tap delivers whichever episode was bound last.
 */
package at.orf.android.podcasts.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.R
import at.orf.android.podcasts.models.Episode

class PodcastDetailViewHolder(
    view: View,
    clickCallback: ((Episode) -> Unit)
) : RecyclerView.ViewHolder(view) {

    private var episode: Episode? = null

    init {
        view.setOnClickListener {
            // Taps before any bind, or after binding null, invoke nothing.
            episode?.let { clickCallback.invoke(it) }
        }
    }

    fun bind(episode: Episode?) {
        this.episode = episode
        itemView.findViewById<TextView>(R.id.title)?.text = episode?.title
        itemView.findViewById<TextView>(R.id.duration)?.text = episode?.duration
        // The playing label and the play button swap visibility, so exactly one of them shows
        // depending on isPlaying. INVISIBLE keeps their space in the layout.
        itemView.findViewById<TextView>(R.id.playing).visibility = if (episode?.isPlaying == true) View.VISIBLE else View.INVISIBLE
        itemView.findViewById<ImageView>(R.id.play_button).visibility = if (episode?.isPlaying == true) View.INVISIBLE else View.VISIBLE
        itemView.findViewById<TextView>(R.id.playing).text =
            if (episode?.isPaused == true) {
                itemView.context.getString(R.string.resume)
            }
            else {
                itemView.context.getString(R.string.playing)
            }
    }

    companion object {
        fun create(parent: ViewGroup, clickCallback: (Episode) -> Unit): PodcastDetailViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_podcast_detail, parent, false)
            return PodcastDetailViewHolder(view, clickCallback)
        }
    }
}
