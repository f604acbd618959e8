/*
 * Lists video news for an optional area, loaded through VideoNewsViewModel. Once the view exists
 * it wires swipe-to-refresh, observes the resource stream, and requests a load when an area
 * argument is present. LOADING shows the spinner, SUCCESS swaps in a new adapter for the list,
 * ERROR reports a network error, and a row click opens VideoActivity with that item's URL.
 */
package at.orf.android.videonews.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import at.orf.android.R
import at.orf.android.api.Status
import at.orf.android.util.networkError
import at.orf.android.video.VideoActivity
import at.orf.android.videonews.models.VideoNews
import org.koin.androidx.viewmodel.ext.android.viewModel

const val SELECTED_AREA = "SELECTED_AREA"

class VideoNewsFragment : Fragment() {

    private val videoNewsViewModel: VideoNewsViewModel by viewModel()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_video_news, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initSwipeToRefresh()
        observeVideoNews()

        // Without an area the view model loads the default area
        getArea()?.let { videoNewsViewModel.refreshVideoNews(it) }
    }

    private fun getArea(): String? {
        // Null when the fragment has no arguments; fromBundle throws if arguments lack an "area"
        // key, though the area value itself may be null.
        return arguments?.let { VideoNewsFragmentArgs.fromBundle(it).area }
    }

    private fun initSwipeToRefresh() {
        // Each pull re-posts the area, and the repository returns a new LiveData per call, so a
        // fresh load starts even for an unchanged area.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener {
            videoNewsViewModel.refreshVideoNews(getArea())
        }
    }

    private fun observeVideoNews() {
        videoNewsViewModel.videoNews.observe(viewLifecycleOwner, Observer { videoNews ->
            when (videoNews?.status ?: return@Observer) {
                Status.SUCCESS -> {
                    hideLoading()
                    // Success without data only stops the spinner and keeps the current list.
                    videoNews.data?.let { updateAdapter(it) }
                }
                Status.LOADING -> showLoading()
                Status.ERROR -> {
                    hideLoading()
                    networkError()
                }
            }
        })
    }

    private fun updateAdapter(videoNews: List<VideoNews>) {
        val adapter = VideoNewsAdapter(videoNews) { url ->
            VideoActivity.startWithUrl(context, url)
        }
        // Passing false keeps the existing item views instead of recycling them all when the
        // adapter is replaced.
        requireView().findViewById<RecyclerView>(R.id.recycler_view)?.swapAdapter(adapter, false)
    }

    private fun showLoading() {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.isRefreshing = true
    }

    private fun hideLoading() {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.isRefreshing = false
    }
}
