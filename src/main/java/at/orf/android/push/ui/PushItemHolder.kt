/*
 * Row holder for one push topic with a subscribe switch: bind stores the topic, then refreshes its
 * name, description, switch state and loading state. Only the switch listens for clicks, not the
 * whole row, and it hands the stored topic to the callback.
 */
package at.orf.android.push.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.R
import at.orf.android.push.models.PushTopic

class PushItemHolder(view: View, private val clickCallback: (PushTopic) -> Unit) : RecyclerView.ViewHolder(view) {
    private lateinit var pushTopic: PushTopic

    companion object {
        fun create(parent: ViewGroup, clickCallback: (PushTopic) -> Unit): PushItemHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_push_item, parent, false)
            return PushItemHolder(view, clickCallback)
        }
    }

    init {
        // Attached once here and reading the field at click time, so each click uses the topic
        // from the latest bind.
        itemView.findViewById<Switch>(R.id.subscribe)?.setOnClickListener {
            clickCallback(pushTopic)
        }
    }

    fun bind(pushTopic: PushTopic) {
        this.pushTopic = pushTopic
        setName()
        setDescription()
        setSubscribed()
        setLoading()
    }

    private fun setDescription() {
        if (pushTopic.description.isNullOrEmpty()) {
            itemView.findViewById<TextView>(R.id.description)?.visibility = View.GONE
        } else {
            itemView.findViewById<TextView>(R.id.description)?.apply {
                text = pushTopic.description
                visibility = View.VISIBLE
            }
        }
    }

    private fun setName() {
        itemView.findViewById<TextView>(R.id.name)?.let {
            it.text = pushTopic.name
        }
    }

    private fun setSubscribed() {
        // A null isSubscribed leaves the switch unchanged, so a recycled row keeps whatever check
        // state it had before.
        pushTopic.isSubscribed?.let { isSubscribed ->
            itemView.findViewById<Switch>(R.id.subscribe)?.isChecked = isSubscribed
        }
    }

    private fun setLoading() {
        // While loading, the switch turns INVISIBLE rather than GONE, so it keeps its layout space
        // while the progress bar shows; otherwise the two swap back.
        if (pushTopic.isLoading) {
            itemView.findViewById<Switch>(R.id.subscribe)?.visibility = View.INVISIBLE
            itemView.findViewById<ProgressBar>(R.id.loading)?.visibility = View.VISIBLE
        } else {
            itemView.findViewById<Switch>(R.id.subscribe)?.visibility = View.VISIBLE
            itemView.findViewById<ProgressBar>(R.id.loading)?.visibility = View.INVISIBLE
        }
    }
}
