/*
 * Lists recent push messages and opens a message's URL in the stories screen when it is tapped.
 * Each status emitted by the view model's LiveData either shows the spinner, rebuilds the list or
 * reports a network error. A pull to refresh asks the view model to load again, and the result
 * comes back through the same observer.
 */
package at.orf.android.push.ui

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
import at.orf.android.push.models.PushMessage
import at.orf.android.stories.StoryFragmentArgs
import at.orf.android.util.networkError
import org.koin.androidx.viewmodel.ext.android.viewModel

class LastPushMessagesFragment : Fragment() {

    /**
     * Built lazily through Koin. Its getLastPushMessages LiveData is observed, and refresh() is
     * triggered from the swipe gesture.
     */
    private val viewModel: LastPushTopicsViewModel by viewModel()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_last_push_messages, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initSwipeToRefresh()
        observeLastPushMessages()
    }

    private fun initSwipeToRefresh() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener {
            viewModel.refresh()
        }
    }

    private fun observeLastPushMessages() {
        // Observed with the view lifecycle, so updates stop when the view is destroyed and resume
        // when the view is recreated.
        viewModel.getLastPushMessages.observe(viewLifecycleOwner, Observer { messages ->
            messages ?: return@Observer

            // Every status ends the spinner except LOADING; on ERROR the list already shown is
            // kept.
            when (messages.status) {
                Status.SUCCESS -> {
                    hideLoading()
                    // A success without data only hides the spinner.
                    messages.data?.let { updateAdapter(it) }
                }
                Status.LOADING -> showLoading()
                Status.ERROR -> {
                    hideLoading()
                    networkError()
                }
            }
        })
    }

    private fun updateAdapter(messages: List<PushMessage>) {
        // The function reference passes each tapped message straight to pushMessageClicked.
        val adapter = PushMessageAdapter(messages, ::pushMessageClicked)
        view?.findViewById<RecyclerView>(R.id.recycler_view)?.swapAdapter(adapter, false)
    }

    // A message's URL opens in the stories screen, as PushNavigationController does for a breaking news push
    private fun pushMessageClicked(pushMessage: PushMessage) {
        // A message with a null or empty URL does nothing when tapped.
        if (!pushMessage.url.isNullOrEmpty()) {
            // The URL travels as the StoryFragmentArgs bundle of the stories destination.
            findNavController().navigate(R.id.stories_dest, StoryFragmentArgs(url = pushMessage.url).toBundle())
        }
    }

    private fun showLoading() {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.isRefreshing = true
    }

    private fun hideLoading() {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.isRefreshing = false
    }
}
