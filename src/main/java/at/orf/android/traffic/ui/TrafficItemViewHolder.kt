/*
 * Fills one traffic row from a TrafficItem: bind stores the item, and each setter then reads that
 * stored item to show the street, description, district and event image. A text view is shown only
 * when its field is non-empty and hidden otherwise, so a recycled row never keeps the previous
 * item's text visible. Rows are built through create.
 */
package at.orf.android.traffic.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.R
import at.orf.android.traffic.models.TrafficItem
import com.bumptech.glide.Glide

class TrafficItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Every setter reads this field, so bind must set it before calling them.
     */
    private var trafficItem: TrafficItem? = null

    fun bind(trafficItem: TrafficItem?) {
        this.trafficItem = trafficItem

        setStreet()
        setDescription()
        setDistrict()

        setIcon()
    }

    private fun setStreet() {
        // A null item makes this chain null, so binding null hides all three text views.
        if (!trafficItem?.street.isNullOrEmpty()) {
            itemView.findViewById<TextView>(R.id.street)?.text = trafficItem?.street
            itemView.findViewById<TextView>(R.id.street)?.visibility = View.VISIBLE
        } else {
            itemView.findViewById<TextView>(R.id.street)?.visibility = View.GONE
        }
    }

    private fun setDescription() {
        if (!trafficItem?.text.isNullOrEmpty()) {
            itemView.findViewById<TextView>(R.id.description)?.text = trafficItem?.text
            itemView.findViewById<TextView>(R.id.description)?.visibility = View.VISIBLE
        } else {
            itemView.findViewById<TextView>(R.id.description)?.visibility = View.GONE
        }
    }

    private fun setDistrict() {
        if (!trafficItem?.district.isNullOrEmpty()) {
            itemView.findViewById<TextView>(R.id.district)?.text = trafficItem?.district
            itemView.findViewById<TextView>(R.id.district)?.visibility = View.VISIBLE
        } else {
            itemView.findViewById<TextView>(R.id.district)?.visibility = View.GONE
        }
    }

    private fun setIcon() {
        // Without an image, clear cancels any pending load and empties the view, so a recycled row
        // does not keep the previous item's icon.
        trafficItem?.eventImage?.let {
            Glide.with(itemView.context).load(it).into(itemView.findViewById<ImageView>(R.id.icon))
        } ?: Glide.with(itemView.context).clear(itemView.findViewById<ImageView>(R.id.icon))
    }

    companion object {
        /**
         * attachToRoot is false because RecyclerView attaches the row itself.
         */
        fun create(parent: ViewGroup) = LayoutInflater.from(parent.context).inflate(R.layout.item_traffic_item, parent, false).let {
            TrafficItemViewHolder(it)
        }
    }
}
