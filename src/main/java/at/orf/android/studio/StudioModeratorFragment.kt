/*
 * Shows the title and moderator of a broadcast picked from the live broadcast list that
 * StudioViewModel exposes. While the fragment is resumed, a background timer asks the view model
 * to reload every 30 seconds. The observer, bound to the view lifecycle, redraws both text views
 * on each successful result and reports errors through networkError.
 */
package at.orf.android.studio

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import at.orf.android.R
import at.orf.android.api.Status
import at.orf.android.ondemand.model.Broadcast
import at.orf.android.player.getBroadcastByTime
import at.orf.android.util.networkError
import org.joda.time.DateTime
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.util.Timer
import kotlin.concurrent.timer

private const val LIVE_CALL_TIMER_PERIOD = 30000L

private const val TIMER_THREAD = "STUDIO_TIMER_THREAD"

class StudioModeratorFragment : Fragment() {

    private val studioViewModel: StudioViewModel by viewModel()

    private var liveCallTimer: Timer? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_studio, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        observeLiveBroadcasts()
    }

    override fun onResume() {
        super.onResume()
        // The first run also waits a full period, so the timer's first refresh comes 30 seconds
        // after resume; the initial load comes from the view model's trigger.
        liveCallTimer = timer(TIMER_THREAD, false, LIVE_CALL_TIMER_PERIOD, LIVE_CALL_TIMER_PERIOD) {
            studioViewModel.refreshStudioLive()
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops refreshes while the fragment is not visible; onResume builds a new timer because a
        // cancelled Timer cannot be scheduled again.
        liveCallTimer?.cancel()
        liveCallTimer = null
    }

    private fun observeLiveBroadcasts() {
        studioViewModel.liveBroadcasts.observe(viewLifecycleOwner, Observer { liveBroadcasts ->
            when (liveBroadcasts?.status ?: return@Observer) {
                // A null broadcast from getBroadcastByTime clears both text views.
                Status.SUCCESS -> liveBroadcasts.data?.body()?.let { showBroadcast(it.getBroadcastByTime(DateTime())) }
                Status.LOADING -> Unit
                Status.ERROR -> networkError()
            }
        })
    }

    private fun showBroadcast(broadcast: Broadcast?) {
        requireView().findViewById<TextView>(R.id.studio_broadcast_title).text = broadcast?.title
        requireView().findViewById<TextView>(R.id.studio_broadcast_moderator).text = broadcast?.moderator
    }
}
