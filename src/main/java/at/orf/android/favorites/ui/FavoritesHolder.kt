/*
 * Displays one favourite song in a RecyclerView row and passes row taps and delete taps to the
 * callbacks given at construction. create inflates the row layout and builds the holder. bind
 * stores the song and fills the views, so the listeners set up in init report the song bound last.
 */
package at.orf.android.favorites.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import at.orf.android.R
import at.orf.android.favorites.model.FavoriteSong
import at.orf.android.ondemand.model.ItemType

import kotlinx.android.synthetic.main.item_favorites.view.*

class FavoritesHolder(view: View,
                      private val clickCallback: ((FavoriteSong) -> Unit),
                      private val clickRemoveCallback: ((FavoriteSong) -> Unit)
) : RecyclerView.ViewHolder(view) {

    // Assigned only in bind. A tap before the first bind reads an uninitialized lateinit and
    // throws.
    private lateinit var song: FavoriteSong

    init {
        itemView.setOnClickListener {
            clickCallback.invoke(song)
        }

        // The ?. skips the wiring when the inflated layout has no delete_button view, so then only
        // whole-row taps are handled.
        itemView.delete_button?.setOnClickListener {
            clickRemoveCallback.invoke(song)
        }
    }

    companion object {
        fun create(parent: ViewGroup,
                   clickCallback: ((FavoriteSong) -> Unit),
                   clickRemoveCallback: ((FavoriteSong) -> Unit)): FavoritesHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_favorites, parent, false)
            return FavoritesHolder(view, clickCallback, clickRemoveCallback)
        }
    }

    fun bind(song: FavoriteSong) {
        this.song = song
        setData()
    }

    private fun setData() {
        val broadcastItem = song.broadcastItem

        val interpreter = broadcastItem.interpreter
        itemView.interpret.text = interpreter
        // A null or empty interpreter hides the line. The VISIBLE branch is needed because a
        // recycled holder may still have GONE from an earlier song.
        if (interpreter.isNullOrEmpty())
            itemView.interpret.visibility = View.GONE
        else
            itemView.interpret.visibility = View.VISIBLE

        itemView.title?.text = broadcastItem.title

        val context = itemView.context
        // single throws if no ItemType, or more than one, has this id, so each broadcast type must
        // match exactly one ItemType.
        val type = ItemType.values().single { it.id == broadcastItem.type }

        itemView.setBackgroundColor(ContextCompat.getColor(context, type.color))
    }
}
