/*
 * Inflates the last-push-message row and turns a tap anywhere on the row into a call of the given
 * no-argument callback; the row binds no data, so it has no bind method.
 */
package at.orf.android.push.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.R

class LastPushMessageHolder(view: View, private val clickCallback: () -> Unit) : RecyclerView.ViewHolder(view) {

    companion object {
        fun create(parent: ViewGroup, clickCallback: () -> Unit): LastPushMessageHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_last_push_message, parent, false)
            return LastPushMessageHolder(view, clickCallback)
        }
    }

    init {
        itemView.setOnClickListener {
            clickCallback()
        }
    }
}
