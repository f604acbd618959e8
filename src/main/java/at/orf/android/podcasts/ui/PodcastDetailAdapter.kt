/*
 * Shows a podcast's detail screen as a list whose first row is a header built from the
 * PodcastDetail and the info text, and whose other rows are episode entries. getItemViewType picks
 * a layout id for each position, onCreateViewHolder turns that id into the matching holder, and
 * onBindViewHolder fills it. Each episode holder reports taps through clickCallback.
 */
package at.orf.android.podcasts.ui

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.R
import at.orf.android.podcasts.models.Episode
import at.orf.android.podcasts.models.PodcastDetail

class PodcastDetailAdapter(
    private val podcastDetail: PodcastDetail,
    private val info: String?,
    private val dataSet: List<Episode>,
    private val clickCallback: (Episode) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Header rows ignore dataSet. An item at position 3 binds dataSet[3], so the adapter
        // position is used as the list index without any offset.
        when (getItemViewType(position)) {
            R.layout.item_player_podcast_header -> (holder as PodcastDetailHeaderViewHolder).bind(podcastDetail, info)
            R.layout.item_player_podcast_item -> (holder as PodcastDetailViewHolder).bind(dataSet[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType) {
            R.layout.item_player_podcast_header -> PodcastDetailHeaderViewHolder.create(parent)
            R.layout.item_player_podcast_item -> PodcastDetailViewHolder.create(parent, clickCallback)
            else -> throw IllegalArgumentException("unknown view type $viewType")
        }
    }

    override fun getItemCount(): Int {
        return dataSet.size
    }

    override fun getItemViewType(position: Int): Int {
        return when(position){
            0 -> R.layout.item_player_podcast_header
            else -> R.layout.item_player_podcast_item
        }
    }
}
