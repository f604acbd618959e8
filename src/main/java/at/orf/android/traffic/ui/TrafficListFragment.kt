/*
 * Shows traffic items in a swipe-to-refresh list driven by TrafficViewModel. Once the view exists,
 * a swipe asks the view model to refresh, and the traffic LiveData is observed for the view's
 * lifetime. A loading state turns the spinner on. Success turns it off and replaces the adapter
 * with one built for the new items. An error turns it off and calls networkError.
 */
package at.orf.android.traffic.ui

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
import at.orf.android.traffic.models.TrafficItem
import at.orf.android.util.networkError
import org.koin.androidx.viewmodel.ext.android.viewModel

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class TrafficListFragment : Fragment() {

    private val trafficViewModel: TrafficViewModel by viewModel()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_traffic_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initSwipeToRefresh()
        observeTrafficItems()
    }

    private fun initSwipeToRefresh() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener {
            trafficViewModel.refresh()
        }
    }

    private fun observeTrafficItems() {
        // Using viewLifecycleOwner removes the observer when the view is destroyed, so a recreated
        // view does not add a second observer.
        trafficViewModel.trafficItems.observe(viewLifecycleOwner, Observer { trafficItems ->
            when (trafficItems?.status ?: return@Observer) {
                Status.SUCCESS -> {
                    hideLoading()
                    // A success with null data only stops the spinner and keeps the current list.
                    trafficItems.data?.let { updateAdapter(it) }
                }
                Status.LOADING -> showLoading()
                Status.ERROR -> {
                    hideLoading()
                    networkError()
                }
            }
        })
    }

    private fun updateAdapter(trafficItems: List<TrafficItem>) {
        // Passing false means the existing row views are not all removed and recycled before the
        // new adapter takes over.
        requireView().findViewById<RecyclerView>(R.id.recycler_view)?.swapAdapter(TrafficItemAdapter(trafficItems), false)
    }

    private fun showLoading() {
        // view can be null here, and the safe calls then skip the spinner update.
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.isRefreshing = true
    }

    private fun hideLoading() {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.isRefreshing = false
    }
}
