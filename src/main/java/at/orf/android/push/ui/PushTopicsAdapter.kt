/*
 * Feeds a RecyclerView with a list of push topics. Position 0 is always a description row,
 * position 1 is a last-messages row when addLastMessages is set, and every later position maps to
 * a topic in dataSet, shifted back by those one or two header rows. View type ids are the layout
 * resource ids: getItemViewType picks them and onCreateViewHolder turns them into holders. A topic
 * with child topics becomes a group row, otherwise a plain item row. showLoading and hideLoading
 * change the matching topic objects in place and then redraw the whole list.
 */
package at.orf.android.push.ui

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import at.orf.android.R
import at.orf.android.push.models.PushTopic

class PushTopicsAdapter(
    private val addLastMessages: Boolean,
    private val description: String?,
    private val dataSet: List<PushTopic>,
    private val topicItemClicked: (PushTopic) -> Unit,
    private val topicGroupClicked: (PushTopic) -> Unit,
    private val lastMessagesClicked: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // This is computed before the row type is known, so for header rows it is zero or
        // negative, but only the topic branches index dataSet with it. Example: with the
        // last-messages row and 3 topics, position 4 maps to dataSet[2].
        val adjustedPosition =
            if (hasLastMessagesHeader()) {
                position - 2
            } else {
                position - 1
            }

        // The casts rely on onCreateViewHolder having built the holder for this same layout id.
        when (getItemViewType(position)) {
            R.layout.item_push_description -> {
                val pushDescriptionHolder = holder as PushDescriptionHolder
                pushDescriptionHolder.bind(description)
            }
            R.layout.item_last_push_message -> {
                // Nothing to bind.
            }
            R.layout.item_push_group -> {
                val pushGroupHolder = holder as PushGroupHolder
                pushGroupHolder.bind(dataSet[adjustedPosition])
            }
            R.layout.item_push_item -> {
                val pushItemHolder = holder as PushItemHolder
                pushItemHolder.bind(dataSet[adjustedPosition])
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            R.layout.item_last_push_message -> LastPushMessageHolder.create(
                parent,
                lastMessagesClicked
            )
            R.layout.item_push_description -> PushDescriptionHolder.create(parent)
            R.layout.item_push_group -> PushGroupHolder.create(parent, topicGroupClicked)
            R.layout.item_push_item -> PushItemHolder.create(parent, topicItemClicked)
            else -> {
                // getItemViewType produces only the four layout ids above, so this is reached only
                // for a view type the adapter never produces.
                throw IllegalArgumentException("unknown view type $viewType")
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            position == 0 -> {
                R.layout.item_push_description
            }
            addLastMessages && position == 1 -> {
                R.layout.item_last_push_message
            }
            else -> {
                val adjustedPosition =
                    if (hasLastMessagesHeader()) {
                        position - 2
                    } else {
                        position - 1
                    }
                // A null or empty childTopics list counts as a leaf topic.
                if (dataSet[adjustedPosition].childTopics.isNullOrEmpty()) {
                    R.layout.item_push_item
                } else {
                    R.layout.item_push_group
                }
            }
        }
    }

    override fun getItemCount(): Int {
        // One extra row is added for the description and two when the last-messages row is shown,
        // so an empty dataSet still yields 1 or 2 rows.
        return if (hasLastMessagesHeader()) {
            dataSet.size + 2
        } else {
            dataSet.size + 1
        }
    }

    /**
     * Decides the header offset used in three places. getItemViewType's position == 1 check reads
     * addLastMessages directly, so the two must stay in agreement.
     */
    private fun hasLastMessagesHeader() = addLastMessages

    fun showLoading(topicId: String, isSubscribed: Boolean) {
        // Every topic with a matching id is updated, so duplicate ids all change. An unknown id
        // changes nothing but still triggers a full refresh.
        dataSet.forEach { topic ->
            if (topic.id == topicId) {
                topic.isLoading = true
                topic.isSubscribed = isSubscribed
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Clears the loading flag and records the subscription state for the matching topics, again
     * redrawing every row rather than only the changed one.
     */
    fun hideLoading(topicId: String, isSubscribed: Boolean) {
        dataSet.forEach { topic ->
            if (topic.id == topicId) {
                topic.isLoading = false
                topic.isSubscribed = isSubscribed
            }
        }
        notifyDataSetChanged()
    }
}
