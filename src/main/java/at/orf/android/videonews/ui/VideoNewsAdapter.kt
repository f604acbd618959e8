/*
 * Shows a fixed list of video news in a RecyclerView, with one holder type and the same URL click
 * callback handed to every holder.
 */
package at.orf.android.videonews.ui

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.videonews.models.VideoNews

class VideoNewsAdapter(
    private val dataSet: List<VideoNews>,
    private val clickCallback: (String) -> Unit
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The cast holds because onCreateViewHolder only creates VideoNewsHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as VideoNewsHolder).bind(dataSet[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return VideoNewsHolder.create(parent, clickCallback)
    }

    override fun getItemCount() = dataSet.size
}
