/*
 * Shows broadcasts in a RecyclerView, one row per broadcast with its start time and title. Each
 * view holder remembers the broadcast last bound to it. A row click reports that broadcast's id,
 * program key and broadcast day to the callback, along with whether it starts after now. Selected
 * rows get a border and the selected state, and future rows are drawn half transparent.
 */
package at.orf.android.ondemand.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import at.orf.android.R
import at.orf.android.ondemand.model.Broadcast

class BroadcastsAdapter(
    private val dataSet: List<Broadcast>,
    private val clickCallback: (id: Int, programKey: String, broadcastDay: Int, isFuture: Boolean) -> Unit
) : RecyclerView.Adapter<BroadcastsAdapter.BroadcastViewHolder>() {

    /**
     * The viewType passed in is always the layout id from getItemViewType, so only one kind of
     * holder is ever built.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = BroadcastViewHolder.create(parent, clickCallback)

    override fun onBindViewHolder(holder: BroadcastViewHolder, position: Int) {
        // The list is kept by reference and read by position, so any change to it must be followed
        // by an adapter notify call.
        holder.bind(dataSet[position])
    }

    override fun getItemCount() = dataSet.size

    // a view type of its own: the screen swaps this adapter and the highlights one on one recycler view, keeping its pool
    override fun getItemViewType(position: Int) = R.layout.item_broadcast

    class BroadcastViewHolder(
        view: View,
        private val clickCallback: (Int, String, Int, Boolean) -> Unit
    ) : RecyclerView.ViewHolder(view) {

        /**
         * Set by bind and read by the click listener. It is null until the first bind, and such
         * clicks do nothing.
         */
        private var broadcast: Broadcast? = null

        /**
         * One listener is set per holder at creation. It reads the current broadcast field, so a
         * rebind needs no new listener.
         */
        init {
            itemView.setOnClickListener {
                broadcast?.let { broadcast ->
                    broadcast.programKey?.let {
                        // Clicks on a broadcast without a programKey are dropped. isFuture is
                        // checked again at click time, not taken from bind.
                        clickCallback(broadcast.id, it, broadcast.broadcastDay, isFuture(broadcast))
                    }
                }
            }
        }

        fun bind(broadcast: Broadcast) {
            this.broadcast = broadcast
            // Joda's HH:mm gives 24-hour time, so a start at 14:05 shows as 14:05. A missing start
            // sets null text, which leaves the view empty.
            itemView.findViewById<TextView>(R.id.time)?.text = broadcast.startISO?.toString("HH:mm")
            itemView.findViewById<TextView>(R.id.title)?.text = broadcast.title
            itemView.isSelected = broadcast.selected
            // Resource 0 removes the background, so a recycled row that was selected loses its
            // border when it is bound to an unselected broadcast.
            itemView.setBackgroundResource(if (broadcast.selected) R.drawable.border else 0)
            // The clock is read at bind time, so a row stays dimmed after its start passes until
            // it is bound again.
            itemView.alpha = if (isFuture(broadcast)) .5f else 1f
        }

        /**
         * A broadcast with no start time counts as not in the future.
         */
        private fun isFuture(broadcast: Broadcast) = broadcast.startISO?.isAfterNow ?: false

        companion object {
            fun create(parent: ViewGroup, clickCallback: (Int, String, Int, Boolean) -> Unit): BroadcastViewHolder {
                // attachToRoot is false because RecyclerView attaches the view itself. Passing
                // parent still gives the row the parent's layout params.
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_broadcast, parent, false)
                return BroadcastViewHolder(view, clickCallback)
            }
        }
    }
}
