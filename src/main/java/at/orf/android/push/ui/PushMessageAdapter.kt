/*
 * Adapter for a fixed list of push messages with one row type, passing the click callback to each
 * PushMessageHolder it creates.
 */
package at.orf.android.push.ui

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.push.models.PushMessage

class PushMessageAdapter(
    private val dataSet: List<PushMessage>,
    private val pushMessageClicked: (PushMessage) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The cast holds because onCreateViewHolder creates only PushMessageHolder, whatever the
     * viewType.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as PushMessageHolder).bind(dataSet[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return PushMessageHolder.create(parent, pushMessageClicked)
    }

    override fun getItemCount(): Int {
        return dataSet.size
    }
}
