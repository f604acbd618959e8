/*
 * Shows a fixed list of traffic items in a RecyclerView, creating one TrafficItemViewHolder per
 * row and binding the item at that row's position.
 */
package at.orf.android.traffic.ui

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.traffic.models.TrafficItem

class TrafficItemAdapter(private val trafficItems: List<TrafficItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as TrafficItemViewHolder).bind(trafficItems[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = TrafficItemViewHolder.create(parent)

    override fun getItemCount() = trafficItems.size
}
