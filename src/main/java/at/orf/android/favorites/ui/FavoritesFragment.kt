/*
 * Displays the stored favourites in a list, lets the user remove entries, and shares them as plain
 * text through the options menu. On view creation it fetches the player view model, wires
 * swipe-to-refresh and loads the favourites from the repository. Each later change, whether from a
 * refresh or a removal, reloads the full list from storage and replaces the adapter. Row taps
 * reach the player view model only for music items. The helpers look up widgets through
 * requireView, so they need the view to exist.
 */
package at.orf.android.favorites.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import at.orf.android.R
import at.orf.android.favorites.model.FavoriteSong
import at.orf.android.favorites.repository.FavoritesRepository
import at.orf.android.ondemand.model.ItemType
import at.orf.android.player.PlayerViewModel

import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.getViewModel

import timber.log.Timber

class FavoritesFragment: Fragment() {

    /**
     * Resolved from Koin on first access, not when the fragment is constructed.
     */
    private val favoritesRepository: FavoritesRepository by lazy { getKoin().get() }

    lateinit var playerViewModel: PlayerViewModel
    /**
     * Empty placeholder until onViewCreated builds an adapter from the stored data.
     */
    private var adapter: FavoritesAdapter = FavoritesAdapter(listOf(), ::itemClicked, ::clickRemoveCallback)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
        // this fragment.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_favorites, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Assigned before the list is filled, because itemClicked reads this lateinit property.
        playerViewModel = getViewModel(clazz = PlayerViewModel::class)
        initSwipeToRefresh()
        updateAdapter(favoritesRepository.getFavorites())
    }

    private fun initSwipeToRefresh() = requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).apply {
        setOnRefreshListener {
            updateAdapter(favoritesRepository.getFavorites())
            // The data is read synchronously, so the spinner is cleared straight away.
            this@FavoritesFragment.requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.isRefreshing = false
        }
    }

    private fun showLoading() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.isRefreshing = true
    }

    private fun hideLoading() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.isRefreshing = false
    }

    private fun enableRefresh() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.isEnabled = true
    }

    private fun disableRefresh() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.isEnabled = false
    }

    private fun updateAdapter(items: List<FavoriteSong>) {
        // A fresh adapter is built for each list instead of updating the old one in place.
        adapter = FavoritesAdapter(items, ::itemClicked, ::clickRemoveCallback)

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view)

        // A divider is added only when none exists yet, so repeated updates do not stack dividers.
        val itemDecorator = if (recyclerView.itemDecorationCount == 0) {
            DividerItemDecoration(context, DividerItemDecoration.VERTICAL).apply {
                ContextCompat.getDrawable(context!!, R.drawable.player_item_favorites_divider)?.let {
                    setDrawable(it)
                }
            }
        } else null

        itemDecorator?.let {
            requireView().findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(it)
        }

        // Passing false swaps in the new adapter without forcing all existing views to be recycled
        // first.
        requireView().findViewById<RecyclerView>(R.id.recycler_view).swapAdapter(adapter, false)
    }

    private fun itemClicked(item: FavoriteSong) {
        if (item.broadcastItem.type == ItemType.MUSIC.id) {
            view?.context?.let { context ->
                playerViewModel.showMusicPopup(context, showAlways = true, id = R.string.music_favorites_popup_text)
            }
        }
    }

    private fun clickRemoveCallback(item: FavoriteSong) {
        Timber.d("Remove or unsubscribe")
        // The return value is ignored, and the list is reloaded either way.
        favoritesRepository.removeFavoriteById(item.id)
        updateAdapter(favoritesRepository.getFavorites())
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_favorites, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_favorites) {
            var sharedText = ""
            // For an entry with interpreter X and title T, the line is X - T followed by a
            // newline. Without an interpreter, the line is only T and a newline. One extra newline
            // ends the text.
            favoritesRepository.getFavorites().forEach {
                if (!it.broadcastItem.interpreter.isNullOrEmpty()) {
                    sharedText += "${it.broadcastItem.interpreter} - "
                }
                sharedText += "${it.broadcastItem.title}\n"
            }
            sharedText += "\n"

            val intent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, sharedText)
            }
            startActivity(Intent.createChooser(intent, getString(R.string.info_button_share)))
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
