/*
 * Row holder that shows an optional description in the title view.
 */
package at.orf.android.push.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.R

class PushDescriptionHolder(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * A null description collapses the view with GONE so it takes no space, while any non-null
     * text, even an empty one, is shown; visibility is set in both branches because a recycled
     * holder keeps its last state.
     */
    fun bind(description: String?) {
        if (description != null) {
            itemView.findViewById<TextView>(R.id.title)?.text = description
            itemView.findViewById<TextView>(R.id.title)?.visibility = View.VISIBLE
        } else {
            itemView.findViewById<TextView>(R.id.title)?.visibility = View.GONE
        }
    }

    companion object {
        fun create(parent: ViewGroup): PushDescriptionHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_push_description, parent, false)
            return PushDescriptionHolder(view)
        }
    }
}
