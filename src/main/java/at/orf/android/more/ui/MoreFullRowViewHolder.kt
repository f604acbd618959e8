/*
 * Shows a full-width more-menu entry as an underlined title and reports taps on the row. create
 * inflates the row layout and wraps it in a holder. bind must run before the first tap, because
 * the click listener set in init reads the most recently bound item.
 */
package at.orf.android.more.ui

import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.R
import at.orf.android.more.models.MoreMenuItem

class MoreFullRowViewHolder(view: View, private val clickCallback: (MoreMenuItem) -> Unit) :
    RecyclerView.ViewHolder(view) {
    private lateinit var moreMenuItem: MoreMenuItem

    /**
     * The listener is registered once per holder, and after RecyclerView rebinds the holder it
     * reports the newly bound item.
     */
    init {
        itemView.setOnClickListener {
            clickCallback(moreMenuItem)
        }
    }

    fun bind(moreMenuItem: MoreMenuItem) {
        this.moreMenuItem = moreMenuItem
        setTitle()
    }

    private fun setTitle() {
        itemView.findViewById<TextView>(R.id.title)?.text = moreMenuItem.title
        // OR-ing in UNDERLINE_TEXT_FLAG keeps the existing paint flags, and repeating it on a
        // rebind changes nothing.
        itemView.findViewById<TextView>(R.id.title)?.paintFlags =
            itemView.findViewById<TextView>(R.id.title).paintFlags or Paint.UNDERLINE_TEXT_FLAG
    }

    companion object {
        fun create(
            parent: ViewGroup,
            clickCallback: (MoreMenuItem) -> Unit
        ): MoreFullRowViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_more_full_row, parent, false)
            return MoreFullRowViewHolder(view, clickCallback)
        }
    }
}
