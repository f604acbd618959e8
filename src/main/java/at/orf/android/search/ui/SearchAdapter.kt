/*
 * Lists search hits in a RecyclerView and picks one of two view holders for each hit by its
 * entity. getItemViewType maps the entity to a view type. onCreateViewHolder builds the matching
 * holder with the shared click callback. onBindViewHolder works out the type again to cast the
 * holder and bind the hit.
 */
package at.orf.android.search.ui

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import at.orf.android.search.models.BroadcastSearch
import at.orf.android.search.models.ENTITY_BROADCAST
import at.orf.android.search.models.ENTITY_BROADCAST_ITEM
import at.orf.android.search.models.Hit

class SearchAdapter(private val items: List<Hit>, private val clickCallback: (BroadcastSearch) -> Unit)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val TYPE_BROADCAST = 0
    private val TYPE_BROADCAST_ITEM = 1

    override fun getItemViewType(position: Int): Int {
        // A hit with null data or an unrecognised entity falls back to the broadcast layout, so
        // the exception branch in onCreateViewHolder is not reached through this mapping.
        return when (items[position].data?.entity) {
            ENTITY_BROADCAST_ITEM -> TYPE_BROADCAST_ITEM
            ENTITY_BROADCAST -> TYPE_BROADCAST
            else -> TYPE_BROADCAST
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            TYPE_BROADCAST -> (holder as SearchBroadcastViewHolder).bind(items[position])
            TYPE_BROADCAST_ITEM -> (holder as SearchBroadcastItemViewHolder).bind(items[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_BROADCAST -> SearchBroadcastViewHolder.create(parent, clickCallback)
            TYPE_BROADCAST_ITEM -> SearchBroadcastItemViewHolder.create(parent, clickCallback)
            else -> throw IllegalArgumentException("unknown view type $viewType")
        }
    }

    override fun getItemCount(): Int = items.size
}
