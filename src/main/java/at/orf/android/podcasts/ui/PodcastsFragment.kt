/*
 * Shows the podcast list and opens a podcast's detail screen when a row is tapped. The view
 * model's podcasts LiveData drives both the swipe spinner and the list. Each success result
 * replaces the whole adapter. A row passes its feed XML URL, Spotify URL and info on to the
 * navigation action, which the detail screen reads back as its arguments.
 */
package at.orf.android.podcasts.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import at.orf.android.R
import at.orf.android.api.Status
import at.orf.android.podcasts.models.Podcast
import at.orf.android.util.networkError

import org.koin.androidx.viewmodel.ext.android.viewModel

class PodcastsFragment : Fragment() {

    /**
     * Built lazily through Koin on first access. Its podcasts LiveData is the only data source of
     * this screen.
     */
    private val podcastsViewModel: PodcastsViewModel by viewModel()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_podcasts, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The refresh listener is set before the observer, so a pull gesture works even before any
        // data has arrived.
        initSwipeToRefresh()
        observePodcasts()
    }

    private fun initSwipeToRefresh() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener {
            podcastsViewModel.refreshPodcasts()
        }
    }

    private fun observePodcasts() {
        podcastsViewModel.podcasts.observe(viewLifecycleOwner, Observer { podcasts ->
            when (podcasts?.status ?: return@Observer) {
                Status.SUCCESS -> {
                    hideLoading()
                    // A success without data only hides the spinner and keeps the list that is
                    // shown.
                    podcasts.data?.let { updateAdapter(it) }
                }
                Status.LOADING -> showLoading()
                Status.ERROR -> {
                    hideLoading()
                    networkError()
                }
            }
        })
    }

    private fun updateAdapter(podcasts: List<Podcast>) {
        // The lambda runs on a row tap and navigates with the three values taken from that row.
        val adapter = PodcastsAdapter(podcasts) { feedXmlUrl, feedSpotifyUrl, info ->
            findNavController().navigate(
                PodcastsFragmentDirections.actionPodcastsDestToPodcastsDetailDest(feedXmlUrl, feedSpotifyUrl, info)
            )
        }
        // Does nothing if the view is already gone.
        view?.findViewById<RecyclerView>(R.id.recycler_view)?.swapAdapter(adapter, false)
    }

    private fun showLoading() {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.isRefreshing = true
    }

    private fun hideLoading() {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.isRefreshing = false
    }
}
