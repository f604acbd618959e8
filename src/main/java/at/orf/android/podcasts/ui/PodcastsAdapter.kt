/*
 * Shows a fixed list of podcasts in a RecyclerView, creating PodcastViewHolder rows that carry the
 * click callback and binding each row to the podcast at its position.
 */
package at.orf.android.podcasts.ui

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.podcasts.models.Podcast

class PodcastsAdapter(
        private val dataSet: List<Podcast>,
        private val clickCallback: ((feedXmlUrl: String, feedSpotifyUrl: String?, info: String?) -> Unit)
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The cast holds because onCreateViewHolder only ever creates PodcastViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as PodcastViewHolder).bind(dataSet[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = PodcastViewHolder.create(parent, clickCallback)

    override fun getItemCount() = dataSet.size

}
