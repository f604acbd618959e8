/*
 * Binds a BroadcastItem into a podcast row of the player list, showing its title, a playing marker
 * only while isPlaying is true, and a background colour from the ItemType whose id equals the
 * item's type. Unlike the playable row, it has no click handling, and bind must run before setData
 * reads the item.
 */
package at.orf.android.player.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.R
import at.orf.android.ondemand.model.BroadcastItem
import at.orf.android.ondemand.model.ItemType

class PlayerPodcastItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private lateinit var item: BroadcastItem

    companion object {
        fun create(parent: ViewGroup): PlayerPodcastItemViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_player_podcast_item, parent, false)
            return PlayerPodcastItemViewHolder(view)
        }
    }

    fun bind(item: BroadcastItem) {
        this.item = item
        setData()
    }

    private fun setData() {
        val context: Context = itemView.context
        itemView.findViewById<TextView>(R.id.title).text = item.title
        itemView.findViewById<TextView>(R.id.playing).visibility = if (item.isPlaying) View.VISIBLE else View.GONE
        item.type?.let {
            // single throws if no ItemType, or more than one, matches the type; a null type leaves
            // the background as it was.
            itemView.setBackgroundColor(ContextCompat.getColor(context, ItemType.values().single { itemType -> itemType.id == item.type }.color))
        }
    }
}
