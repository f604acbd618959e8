/*
 * Binds one menu item into an inflated grid cell and forwards taps on the whole cell to a
 * callback. create inflates item_more_grid without attaching it to the parent, and bind must run
 * before any tap, because the click listener reads the lateinit item.
 */
package at.orf.android.more.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import at.orf.android.R
import at.orf.android.more.models.MoreMenuItem

import com.bumptech.glide.Glide

class MoreGridViewHolder(
        view: View,
        private val clickCallback: (MoreMenuItem) -> Unit
) : RecyclerView.ViewHolder(view) {

    private lateinit var moreMenuItem: MoreMenuItem

    init {
        // The listener is set once per holder but reads the field at tap time, so a recycled
        // holder reports the item it was bound to most recently.
        itemView.setOnClickListener { clickCallback(moreMenuItem) }
    }

    fun bind(moreMenuItem: MoreMenuItem) {
        this.moreMenuItem = moreMenuItem
        setTitle()
        setIcon()
    }

    private fun setIcon() {
        // When iconResId is null, no load is started and the ImageView keeps its current image.
        moreMenuItem.iconResId?.let { resId ->
            Glide.with(itemView.context).load(resId).into(itemView.findViewById<ImageView>(R.id.icon))
        }
    }

    private fun setTitle() {
        itemView.findViewById<TextView>(R.id.title)?.let { it.text = moreMenuItem.title }
    }

    companion object {
        fun create(parent: ViewGroup, clickCallback: (MoreMenuItem) -> Unit) =
                MoreGridViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_more_grid, parent, false), clickCallback)
    }
}
