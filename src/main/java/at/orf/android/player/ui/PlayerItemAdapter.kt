/*
 * RecyclerView adapter that shows a fixed list of broadcast items with three row kinds. Each row
 * kind is identified by its layout resource id. getItemViewType decides the kind from the item
 * type, the on-demand flag and the start time. onCreateViewHolder builds the matching holder, and
 * onBindViewHolder casts the holder back to that class and binds the item. Podcast rows get no
 * click callback; the other two kinds forward clicks to clickCallback.
 */
package at.orf.android.player.ui

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import at.orf.android.R
import at.orf.android.ondemand.model.BroadcastItem
import at.orf.android.ondemand.model.ItemType.*

import org.joda.time.DateTime

import timber.log.Timber

class PlayerItemAdapter(
        private val items: List<BroadcastItem>,
        private val clickCallback: (BroadcastItem) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // With no items there is nothing at any position to bind.
        if (items.isEmpty()) {
            return
        }
        // Logs the same playable test that getItemViewType uses.
        Timber.d("Item: ${getItemViewType(position)}, playable: ${items[position].startISO?.isBefore(DateTime().minusMinutes(2)) ?: true
                && (items[position].isOnDemand && (items[position].type == BP.id
                || items[position].type == CONTRIBUTION.id
                || items[position].type == PR.id
                || items[position].type == NEWS.id
                || items[position].type == WEATHER.id
                || items[position].type == TRAFFIC.id
                || items[position].type == SPORT.id
                || items[position].type == DJ.id
                || items[position].type == COMEDY.id))}")
        // The cast is valid because onCreateViewHolder built the holder for this same layout id.
        when (getItemViewType(position)) {
            R.layout.item_player_item -> (holder as PlayerItemViewHolder).bind(items[position])
            R.layout.item_player_playable_item -> (holder as PlayerPlayableItemViewHolder).bind(items[position])
            R.layout.item_player_podcast_item -> (holder as PlayerPodcastItemViewHolder).bind(items[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            R.layout.item_player_item -> PlayerItemViewHolder.create(parent, clickCallback)
            R.layout.item_player_playable_item -> PlayerPlayableItemViewHolder.create(parent, clickCallback)
            R.layout.item_player_podcast_item -> PlayerPodcastItemViewHolder.create(parent)
            else -> throw IllegalArgumentException("unknown view type $viewType")
        }
    }

    /**
     * The decision reads the current clock on each call, so the same item can move from plain to
     * playable as time passes.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            // Podcast items are checked first, so they never reach the playable test.
            items[position].type == POD.id -> R.layout.item_player_podcast_item
            // Elvis binds tighter than &&, so a missing start counts as already started. For
            // example, an on-demand NEWS item starting 10:00 is playable at 10:05 (before 10:03)
            // but not at 10:01.
            items[position].startISO?.isBefore(DateTime().minusMinutes(2)) ?: true
                    && (items[position].isOnDemand && (items[position].type == BP.id
                    || items[position].type == CONTRIBUTION.id
                    || items[position].type == PR.id
                    || items[position].type == NEWS.id
                    || items[position].type == WEATHER.id
                    || items[position].type == TRAFFIC.id
                    || items[position].type == SPORT.id
                    || items[position].type == DJ.id
                    || items[position].type == COMEDY.id))
            -> R.layout.item_player_playable_item
            else -> R.layout.item_player_item
        }
    }

    override fun getItemCount() = items.size
}
