/*
 * Loads one podcast's feed from the URL in the navigation arguments and lists its episodes under a
 * header row, tracking which episode the player is on. Feed results drive the swipe spinner and
 * rebuild the adapter. Player state and mode changes only update the pause flag and redraw the
 * rows. A tap hands the episode to the player view model and records it as playing. onViewCreated
 * must set playerViewModel and args before the observers and the first refresh run, because every
 * later path reads them.
 */
package at.orf.android.podcasts.ui

import android.os.Bundle
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import at.orf.android.R
import at.orf.android.api.Status
import at.orf.android.player.PlayerViewModel
import at.orf.android.podcasts.models.Episode
import at.orf.android.podcasts.models.PodcastDetail
import at.orf.android.service.media.PlayerMode
import at.orf.android.util.networkError

import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class PodcastDetailFragment : Fragment() {

    /**
     * Assigned in onViewCreated; anything that reads it before then throws, because it is
     * lateinit.
     */
    private lateinit var playerViewModel: PlayerViewModel
    private val podcastDetailViewModel: PodcastDetailViewModel by viewModel()

    /**
     * Parsed from the fragment arguments in onViewCreated; the feedXmlUrl it carries is the only
     * input to every refresh.
     */
    private lateinit var args: PodcastDetailFragmentArgs
    /**
     * Null until the first successful load; the player observers call it with ?. so they can fire
     * before any list exists.
     */
    private var adapter: PodcastDetailAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_podcast_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both fields are set before the observers are registered, because LiveData can deliver a
        // stored value to an observer as soon as it is attached.
        playerViewModel = getViewModel()
        args = PodcastDetailFragmentArgs.fromBundle(requireArguments())

        initSwipeToRefresh()
        observePodcastDetail()
        observePlayer()

        // Fetches only when the view model holds no value yet, so a recreated view shows what was
        // already loaded instead of fetching again.
        if (podcastDetailViewModel.podcastDetail.value == null) {
            podcastDetailViewModel.refreshPodcasts(args.feedXmlUrl)
        }
    }

    private fun initSwipeToRefresh() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener {
            podcastDetailViewModel.refreshPodcasts(args.feedXmlUrl)
        }
    }

    private fun observePodcastDetail() {
        podcastDetailViewModel.podcastDetail.observe(viewLifecycleOwner, Observer { podcastDetail ->
            when (podcastDetail?.status ?: return@Observer) {
                Status.SUCCESS -> {
                    hideLoading()
                    // Copies the current player state into the view model before the rows are
                    // built, so a list that arrives mid-playback shows the right episode state at
                    // once.
                    podcastDetailViewModel.setCurrentEpisode(isPlaying(), isPodcastMode())
                    podcastDetail.data?.let { updateAdapter(it) }
                }
                Status.LOADING -> showLoading()
                Status.ERROR -> {
                    hideLoading()
                    networkError()
                }
            }
        })
    }

    private fun observePlayer() {
        playerViewModel.playerState.observe(viewLifecycleOwner, Observer { updatePlayingEpisode() })
        playerViewModel.currentPlayerMode.observe(viewLifecycleOwner, Observer { updatePlayingEpisode() })
    }

    private fun updatePlayingEpisode() {
        // An episode counts as paused unless the player is both active and in podcast mode. For
        // example, a live stream that is playing still gives pause = true.
        podcastDetailViewModel.toggleEpisodePause(!(isPlaying() && isPodcastMode()))
        // Redraws every row after the flag changes; the adapter itself is kept.
        adapter?.notifyDataSetChanged()
    }

    private fun isPlaying(): Boolean {
        val state = playerViewModel.playerState.value?.state
        // A buffering state counts as playing, so the row does not flicker to paused while the
        // stream loads.
        return state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING
    }

    private fun isPodcastMode() = playerViewModel.currentPlayerMode.value == PlayerMode.PODCAST

    private fun updateAdapter(podcastDetail: PodcastDetail) {
        // position 0 shows the header in place of its entry, so the episodes follow a header entry
        val header = Episode(podcastDetail.title, podcastDetail.image?.src, null, podcastDetail.title, null, false, false, 0)
        // If the feed has no episodes (null), only the header row is shown. Each success builds a
        // new adapter, and its click handler captures this podcastDetail.
        adapter = PodcastDetailAdapter(podcastDetail, args.info, listOf(header) + (podcastDetail.episodes ?: emptyList())) { episode ->
            episodeClicked(podcastDetail, episode)
        }
        // Does nothing if the view is already gone.
        view?.findViewById<RecyclerView>(R.id.recycler_view)?.swapAdapter(adapter, false)
    }

    private fun episodeClicked(podcastDetail: PodcastDetail, episode: Episode) {
        // Copies the podcast's title and image into the episode object before playback, so the
        // player receives them together with the episode.
        episode.podcastTitle = podcastDetail.title
        episode.imageUrl = podcastDetail.image?.src
        // The value returned here is passed to the player as the start offset of the episode.
        val offset = podcastDetailViewModel.checkAndSetCurrentEpisode(episode)
        playerViewModel.playPodcastEpisode(episode, offset)
        // Marks the episode as playing and not paused right away, without waiting for the player's
        // state LiveData to report.
        podcastDetailViewModel.setPlayingEpisode(episode.title)
        podcastDetailViewModel.toggleEpisodePause(false)
        adapter?.notifyDataSetChanged()
    }

    private fun showLoading() {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.isRefreshing = true
    }

    private fun hideLoading() {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.isRefreshing = false
    }
}
