/*
 * Shows traffic items as marks on a map and opens the list view from a button. The view model's
 * trafficItems LiveData delivers each update, and every success replaces all the marks. Loading
 * shows nothing, and an error only reports a network problem.
 */
package at.orf.android.traffic.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import at.orf.android.R
import at.orf.android.api.Status
import at.orf.android.mapstub.MarkMapView
import at.orf.android.traffic.models.TrafficItem
import at.orf.android.util.networkError
import org.koin.androidx.viewmodel.ext.android.viewModel

class TrafficMapFragment : Fragment() {

    /**
     * Built lazily through Koin; it is read once when the observer is registered.
     */
    private val trafficViewModel: TrafficViewModel by viewModel()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_traffic_map, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initListClick()
        observeTrafficItems()
    }

    private fun initListClick() {
        requireView().findViewById<Button>(R.id.show_traffic_list).setOnClickListener {
            findNavController().navigate(TrafficMapFragmentDirections.actionTrafficMapDestToTrafficListFragment())
        }
    }

    private fun observeTrafficItems() {
        trafficViewModel.trafficItems.observe(viewLifecycleOwner, Observer { trafficItems ->
            when (trafficItems?.status ?: return@Observer) {
                // A success without data leaves the current marks in place.
                Status.SUCCESS -> trafficItems.data?.let { showMarks(it) }
                // There is no spinner on this screen, so loading changes nothing.
                Status.LOADING -> Unit
                Status.ERROR -> networkError()
            }
        })
    }

    // One mark per traffic item, at its first coordinate
    private fun showMarks(trafficItems: List<TrafficItem>) {
        // Items with null or empty coordinates get no mark. Assigning the property replaces the
        // whole set of marks on every update.
        requireView().findViewById<MarkMapView>(R.id.traffic_map).marks = trafficItems.mapNotNull { item ->
            item.coordinates?.firstOrNull()?.let { MarkMapView.Mark(it.latitude, it.longitude) }
        }
    }
}
