/*
 * Binds a BroadcastItem into a player list row that shows its start time as HH:mm and its title, a
 * background colour from the ItemType whose id equals the item's type, and one colour shared by
 * the text and the play button. The constructor wires a row click to the callback, so bind must
 * run before any click, because the click reads the bound item.
 */
package at.orf.android.player.ui

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.R
import at.orf.android.ondemand.model.BroadcastItem
import at.orf.android.ondemand.model.ItemType

class PlayerPlayableItemViewHolder(view: View, private val clickCallback: (BroadcastItem) -> Unit)
    : RecyclerView.ViewHolder(view) {

    /**
     * Set by bind and read by the click listener; reading it before the first bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var item: BroadcastItem

    companion object {
        fun create(parent: ViewGroup, clickCallback: (BroadcastItem) -> Unit): PlayerPlayableItemViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_player_playable_item, parent, false)
            return PlayerPlayableItemViewHolder(view, clickCallback)
        }
    }

    init {
        // The listener is registered once per holder, but the lambda reads item at click time, so
        // after recycling it reports the item bound last.
        itemView.setOnClickListener { clickCallback(item) }
    }

    fun bind(item: BroadcastItem) {
        this.item = item
        setData()
    }

    private fun setData() {
        val context = itemView.context
        itemView.findViewById<TextView>(R.id.time).text = item.startISO?.toString("HH:mm")
        itemView.findViewById<TextView>(R.id.title).text = item.title

        // This row never shows the playing marker, whatever the item's isPlaying value.
        itemView.findViewById<TextView>(R.id.playing).visibility = View.GONE
        var color = ContextCompat.getColor(context, R.color.colorPrimaryText)

        item.type?.let {
            // single throws if no ItemType, or more than one, has an id equal to type.
            itemView.setBackgroundColor(ContextCompat.getColor(context, ItemType.values().single { itemType -> itemType.id == item.type }.color))
            // These four types switch the text and play icon to the secondary colour; any other
            // non-null type keeps the primary one.
            if (item.type == ItemType.CONTRIBUTION.id
                    || item.type == ItemType.PR.id
                    || item.type == ItemType.SPORT.id
                    || item.type == ItemType.DJ.id) {
                color = ContextCompat.getColor(context, R.color.colorSecondaryText)
            }
        }

        itemView.findViewById<TextView>(R.id.time).setTextColor(color)
        itemView.findViewById<TextView>(R.id.title).setTextColor(color)
        itemView.findViewById<ImageView>(R.id.play_button).setTint(color)
    }

    /**
     * Declared as a member, so this extension can only be called inside the holder.
     */
    fun ImageView.setTint(@ColorInt color: Int) {
        ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(color))
    }

}
