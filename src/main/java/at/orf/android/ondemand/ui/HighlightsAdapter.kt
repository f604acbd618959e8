/*
 * Shows highlights in a RecyclerView, one row each with a title, text and image loaded through
 * Glide. Each holder keeps the highlight last bound to it. A row click passes that highlight's
 * program key, broadcast day and id to the callback, but only when the key and the day are both
 * present.
 */
package at.orf.android.ondemand.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import at.orf.android.R
import at.orf.android.ondemand.models.Highlight

import com.bumptech.glide.Glide

class HighlightsAdapter(
    private val dataSet: List<Highlight>,
    private val clickCallback: (programKey: String, day: Int, start: Int) -> Unit
) : RecyclerView.Adapter<HighlightsAdapter.HighlightViewHolder>() {

    /**
     * The viewType passed in is always the layout id from getItemViewType, so only one kind of
     * holder is ever built.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = HighlightViewHolder.create(parent, clickCallback)

    override fun onBindViewHolder(holder: HighlightViewHolder, position: Int) {
        // The list is read by position and kept by reference, so any change to it needs an adapter
        // notify call.
        holder.bind(dataSet[position])
    }

    override fun getItemCount() = dataSet.size

    // a view type of its own: the screen swaps this adapter and the broadcasts one on one recycler view, keeping its pool
    override fun getItemViewType(position: Int) = R.layout.item_highlight

    class HighlightViewHolder(
        view: View,
        private val clickCallback: (String, Int, Int) -> Unit
    ) : RecyclerView.ViewHolder(view) {

        /**
         * Null until the first bind. A click before that does nothing.
         */
        private var highlight: Highlight? = null

        init {
            // Set once per holder. It reads the highlight field at click time, so rebinding needs
            // no new listener.
            itemView.setOnClickListener {
                highlight?.let { highlight ->
                    val programKey = highlight.programKey
                    val broadcastDay = highlight.broadcastDay
                    // Copying both values to locals lets the compiler smart-cast them to non-null.
                    // If either is missing the click is ignored.
                    if (programKey != null && broadcastDay != null) {
                        // the highlight's id is the item the broadcast is played from
                        clickCallback(programKey, broadcastDay, highlight.id)
                    }
                }
            }
        }

        /**
         * Title and text are replaced on every bind, null included, so a recycled row shows no
         * stale text.
         */
        fun bind(highlight: Highlight) {
            this.highlight = highlight
            itemView.findViewById<TextView>(R.id.title)?.text = highlight.title
            itemView.findViewById<TextView>(R.id.text)?.text = highlight.text
            // Uses the last version of the first image. Since into() returns a non-null target,
            // the clear branch below runs only when there is no image, no versions or no path.
            highlight.images?.firstOrNull()?.versions?.lastOrNull()?.path?.let {
                Glide.with(itemView.context)
                    .load(it)
                    .into(itemView.findViewById<ImageView>(R.id.image))
            } ?: Glide.with(itemView.context).clear(itemView.findViewById<ImageView>(R.id.image))
        }

        companion object {
            fun create(parent: ViewGroup, clickCallback: (String, Int, Int) -> Unit): HighlightViewHolder {
                // attachToRoot is false because RecyclerView adds the row itself. The parent is
                // still used for its layout params.
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_highlight, parent, false)
                return HighlightViewHolder(view, clickCallback)
            }
        }
    }
}
