/*
 * Shows a fixed list of favourites using one row layout. Each row's click and remove actions go to
 * the callbacks given at construction. The list is never changed here, so new data needs a new
 * adapter.
 */
package at.orf.android.favorites.ui

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import at.orf.android.R
import at.orf.android.favorites.model.FavoriteSong

class FavoritesAdapter(
    private val dataSet: List<FavoriteSong>,
    private val itemClicked: (FavoriteSong) -> Unit,
    private val clickRemoveCallback: (FavoriteSong) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The layout id serves as the only view type, and onCreateViewHolder and onBindViewHolder both
     * match against it.
     */
    override fun getItemViewType(position: Int) = R.layout.item_favorites

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            R.layout.item_favorites -> FavoritesHolder.create(parent, itemClicked, clickRemoveCallback)
            else -> throw IllegalArgumentException("unknown view type $viewType")
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == R.layout.item_favorites) {
            (holder as FavoritesHolder).bind(dataSet[position])
        }
    }

    override fun getItemCount() = dataSet.size
}
