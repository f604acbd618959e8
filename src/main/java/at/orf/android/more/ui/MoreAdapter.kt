/*
 * Feeds the more-menu entries to a RecyclerView as either full-width rows or grid cells.
 * getItemViewType returns a layout resource id. onCreateViewHolder uses that id to pick the
 * matching holder factory, and onBindViewHolder uses it to cast the holder before binding. Both
 * holder kinds receive the same click callback.
 */
package at.orf.android.more.ui

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.R
import at.orf.android.more.models.MoreMenuItem

class MoreAdapter(private val dataSet: List<MoreMenuItem>, private val clickCallback: (MoreMenuItem) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder built this holder from the same view type.
        when (getItemViewType(position)) {
            R.layout.item_more_full_row -> (holder as MoreFullRowViewHolder).bind(
                dataSet[position]
            )
            R.layout.item_more_grid -> (holder as MoreGridViewHolder).bind(dataSet[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            R.layout.item_more_full_row -> MoreFullRowViewHolder.create(
                parent,
                clickCallback
            )
            R.layout.item_more_grid -> MoreGridViewHolder.create(
                parent,
                clickCallback
            )
            else -> throw IllegalArgumentException("unknown view type $viewType")
        }
    }

    /**
     * Layout ids double as view type keys, so fullRow true yields item_more_full_row.
     */
    override fun getItemViewType(position: Int): Int {
        return if (dataSet[position].fullRow) {
            R.layout.item_more_full_row
        } else {
            R.layout.item_more_grid
        }
    }

    override fun getItemCount() = dataSet.size
}
