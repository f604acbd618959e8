/*
 * Row holder for a push topic group: bind stores the topic and fills in its name and description,
 * and a tap on the row hands the stored topic to the callback.
 */
package at.orf.android.push.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.R
import at.orf.android.push.models.PushTopic

class PushGroupHolder(view: View, private val clickCallback: (PushTopic) -> Unit) : RecyclerView.ViewHolder(view) {
    /**
     * Set only by bind, so the row must be bound before it is clicked, or reading this lateinit
     * throws.
     */
    private lateinit var pushTopic: PushTopic

    companion object {
        fun create(parent: ViewGroup, clickCallback: (PushTopic) -> Unit): PushGroupHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_push_group, parent, false)
            return PushGroupHolder(view, clickCallback)
        }
    }

    init {
        itemView.setOnClickListener {
            clickCallback(pushTopic)
        }
    }

    fun bind(pushTopic: PushTopic) {
        this.pushTopic = pushTopic
        setName()
        setDescription()
    }

    private fun setName() {
        itemView.findViewById<TextView>(R.id.name)?.let {
            it.text = pushTopic.name
        }
    }

    private fun setDescription() {
        // Null or empty descriptions hide the view with GONE; otherwise the text and VISIBLE are
        // both set, so a recycled row never keeps the previous topic's visibility.
        if (pushTopic.description.isNullOrEmpty()) {
            itemView.findViewById<TextView>(R.id.description)?.visibility = View.GONE
        } else {
            itemView.findViewById<TextView>(R.id.description)?.apply {
                text = pushTopic.description
                visibility = View.VISIBLE
            }
        }
    }
}
