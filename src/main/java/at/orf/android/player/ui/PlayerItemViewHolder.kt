/*
 * Row holder for non-podcast broadcast items. It shows the artist and title, a start time for some
 * types, and a background colour chosen by type. bind stores the item, and the click listener
 * reads it later. The title's line count is then fitted to the space the artist line leaves.
 */
package at.orf.android.player.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import at.orf.android.R
import at.orf.android.ondemand.model.BroadcastItem
import at.orf.android.ondemand.model.ItemType
import at.orf.android.ondemand.model.ItemType.*

import kotlinx.android.synthetic.main.item_player_item.view.*

class PlayerItemViewHolder(view: View, private val clickCallback: (BroadcastItem) -> Unit) : RecyclerView.ViewHolder(view) {
    // Set by bind; a click before any bind would throw UninitializedPropertyAccessException.
    private lateinit var item: BroadcastItem

    // Registered once per holder; it reads the current item, so it stays correct after the holder
    // is rebound.
    init {
        itemView.setOnClickListener {
            clickCallback(item)
        }
    }

    fun bind(item: BroadcastItem) {
        this.item = item
        setData()
    }

    private fun setData() {
        val context = itemView.context
        itemView.interpret.text = item.interpreter
        itemView.title.text = item.title
        itemView.playing.visibility = View.GONE
        // Time visibility and background are set only when the item has a type.
        item.type?.let {
            // Same type set as the adapter's playable test, but with no start-time check.
            val onlyTime = (item.isOnDemand && (item.type == BP.id
                    || item.type == CONTRIBUTION.id
                    || item.type == PR.id
                    || item.type == NEWS.id
                    || item.type == WEATHER.id
                    || item.type == TRAFFIC.id
                    || item.type == SPORT.id
                    || item.type == DJ.id
                    || item.type == COMEDY.id))

            if (onlyTime) {
                itemView.time.visibility = View.VISIBLE
                itemView.time.text = item.startISO?.toString("HH:mm")
            } else {
                itemView.time.visibility = View.GONE
            }
            // singleOrNull gives null for no match or for several matches, and either case falls
            // back to OTHER's colour.
            itemView.setBackgroundColor(ContextCompat.getColor(
                    context, (ItemType.values().singleOrNull {itemType -> itemType.id == item.type } ?: OTHER).color))
        }

        setInterpretLineHeight()
    }

    // No artist gives the title 3 lines. Otherwise, with a measuredWidth of 540 the artist line
    // fits 540/27 = 20 letters, so a 25-letter name gets 1 title line and a shorter one gets 2.
    private fun setInterpretLineHeight() {
        if (item.interpreter.isNullOrEmpty()) {
            itemView.interpret.visibility = View.GONE
            itemView.title.maxLines = 3
        } else {
            itemView.interpret.visibility = View.VISIBLE

            val textLength = item.interpreter.toString().length

            val singleLetterWidth = 27
            // If the view has not been measured yet, this is 0, and any non-empty name then yields
            // 1 title line.
            val availableWidth = itemView.interpret.measuredWidth

            if (textLength > availableWidth / singleLetterWidth) {
                itemView.title.maxLines = 1
            } else {
                itemView.title.maxLines = 2
            }
        }
    }

    companion object {
        fun create(parent: ViewGroup, clickCallback: (BroadcastItem) -> Unit): PlayerItemViewHolder {
            // The parent is passed for layout params only; RecyclerView attaches the view itself.
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_player_item, parent, false)
            return PlayerItemViewHolder(view, clickCallback)
        }
    }
}
