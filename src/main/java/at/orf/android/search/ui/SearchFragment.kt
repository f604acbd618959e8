/*
 * Runs broadcast searches from a SearchView and starts on-demand playback of a tapped hit. A
 * submitted query goes to the view model, and its searchResult LiveData fills the list and the
 * spinner. An empty query clears the list, whatever result arrives. A tapped hit is checked for
 * playability, sent to the player view model, and the app then moves to the live screen.
 */
package at.orf.android.search.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import at.orf.android.R
import at.orf.android.api.Status
import at.orf.android.player.PlayerViewModel
import at.orf.android.search.models.BroadcastSearch
import at.orf.android.search.models.ENTITY_BROADCAST_ITEM
import at.orf.android.search.models.Hit
import at.orf.android.util.networkError

import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

import timber.log.Timber

class SearchFragment : Fragment() {

    /**
     * Set in onViewCreated and used only by hitClicked.
     */
    private lateinit var playerViewModel: PlayerViewModel
    private val searchViewModel: SearchViewModel by viewModel()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        playerViewModel = getViewModel()

        initSearchView()
        initSwipeToRefresh()
        observeSearchResult()
    }

    private fun initSearchView() {
        requireView().findViewById<SearchView>(R.id.search_view).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false lets the SearchView perform its default submit action after the
            // search has started.
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Blank submissions are ignored, so the last results stay visible.
                if (!query.isNullOrEmpty()) searchViewModel.search(query)
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Only a fully cleared field resets the search; typing alone never triggers a
                // search.
                if (newText.isNullOrEmpty()) searchViewModel.resetSearch()
                return false
            }
        })
    }

    private fun initSwipeToRefresh() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener {
            val query = searchViewModel.searchQuery.value
            // With no query there is nothing to reload, so the spinner is hidden at once.
            if (query.isNullOrEmpty()) hideLoading() else searchViewModel.search(query)
        }
    }

    private fun observeSearchResult() {
        searchViewModel.searchResult.observe(viewLifecycleOwner, Observer { result ->
            if (searchViewModel.searchQuery.value.isNullOrEmpty()) {
                hideLoading()
                updateAdapter(emptyList())
                return@Observer
            }
            // A null wrapper or a null status is ignored.
            when (result?.status ?: return@Observer) {
                Status.SUCCESS -> {
                    hideLoading()
                    // A success without hits shows an empty list.
                    updateAdapter(result.data?.hits ?: emptyList())
                }
                Status.LOADING -> showLoading()
                Status.ERROR -> {
                    hideLoading()
                    networkError()
                }
            }
        })
    }

    private fun updateAdapter(hits: List<Hit>) {
        requireView().findViewById<RecyclerView>(R.id.recycler_view)?.swapAdapter(SearchAdapter(hits, ::hitClicked), false)
    }

    private fun hitClicked(hit: BroadcastSearch) {
        val programKey = hit.programKey ?: return
        val broadcastDay = hit.broadcastDay ?: return
        val id = hit.id
        // Plays only hits where isOnDemand is exactly true and startISO is known and not in the
        // future. A null isOnDemand, or a null startISO (null != false), returns here.
        if (hit.isOnDemand != true || hit.startISO?.isAfterNow != false) return
        Timber.d("SEARCH HIT CLICKED $programKey $broadcastDay")
        // An item-level hit with an id plays that item inside the broadcast; any other hit plays
        // the whole broadcast of that day.
        if (hit.entity == ENTITY_BROADCAST_ITEM && id != null) {
            playerViewModel.playOnDemandStream(programKey, broadcastDay, id)
        } else {
            playerViewModel.playOnDemandStream(programKey, broadcastDay)
        }
        // Navigation runs after the play command, so the live screen opens with playback already
        // requested.
        findNavController().navigate(R.id.live_dest)
    }

    private fun showLoading() {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.isRefreshing = true
    }

    private fun hideLoading() {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.isRefreshing = false
    }
}
