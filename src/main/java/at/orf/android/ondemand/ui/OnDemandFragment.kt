/*
 * Shows the on-demand screen: a row of day buttons, a highlight button, and one shared list that
 * holds either highlight items or the chosen day's broadcasts, depending on the view model's
 * highlight mode. It observes LiveData from OnDemandViewModel (days, broadcasts, highlight) and
 * from PlayerViewModel (player mode), turns the swipe-refresh spinner on or off from each resource
 * status, and rebuilds the list adapter. Clicking an item starts playback through PlayerViewModel,
 * marks it as playing, sends a category to OewaTracker and navigates to live_dest. All observers
 * are registered in onViewCreated, after playerViewModel is assigned, because they read it.
 */
package at.orf.android.ondemand.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import at.orf.android.R
import at.orf.android.api.Status
import at.orf.android.oe3.oewa.OewaPath
import at.orf.android.oe3.oewa.OewaTracker
import at.orf.android.ondemand.model.Broadcast
import at.orf.android.ondemand.models.Highlight
import at.orf.android.player.PlayerViewModel
import at.orf.android.service.media.PlayerMode
import at.orf.android.sevendays.models.BroadcastDay
import at.orf.android.util.networkError

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

import timber.log.Timber

class OnDemandFragment : Fragment() {

    /**
     * Assigned in onViewCreated before any observer is registered; observers that run earlier
     * would throw an UninitializedPropertyAccessException.
     */
    private lateinit var playerViewModel: PlayerViewModel
    private val onDemandViewModel: OnDemandViewModel by viewModel()
    private val oewaTracker: OewaTracker by inject()

    /**
     * Replaced on every updateDays call, so selection changes reach only the buttons that are
     * currently shown.
     */
    private var dayViewHolders = mutableListOf<DayViewHolder>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_on_demand, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must stay ahead of the observe calls below, because observeBroadcasts and
        // observePlayerMode read playerViewModel.
        playerViewModel = getViewModel()

        initSearchClick()
        initSwipeToRefresh()
        initHighlightClick()

        observeBroadcastDays()
        observeBroadcasts()
        observeHighlights()
        observePlayerMode()
    }

    private fun initSearchClick() {
        requireView().findViewById<ImageView?>(R.id.search)?.setOnClickListener {
            findNavController().navigate(OnDemandFragmentDirections.actionOnDemandDestToSearchDest())
        }
    }

    private fun initHighlightClick() {
        requireView().findViewById<LinearLayout?>(R.id.highlight)?.setOnClickListener {
            // Passes null as the day, then reloads both the highlight and the day data and records
            // the featured action.
            onDemandViewModel.selectBroadcastDay(null)
            onDemandViewModel.refreshHighlight()
            onDemandViewModel.refreshBroadcastDays()
            oewaTracker.trackCategory(
                OewaPath.Builder()
                    .category(OewaPath.Categories.onDemand())
                    .action(OewaPath.Actions.sevenDaysFeatured())
                    .build()
            )
        }
    }

    private fun initSwipeToRefresh() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener {
            onDemandViewModel.refreshHighlight()
            onDemandViewModel.refreshBroadcastDays()
        }
    }

    private fun observeBroadcastDays() {
        onDemandViewModel.broadcastDays.observe(viewLifecycleOwner, Observer { broadcastDays ->
            when (broadcastDays?.status ?: return@Observer) {
                Status.SUCCESS -> {
                    hideLoading()
                    // A success with null data keeps the existing day buttons.
                    broadcastDays.data?.let { updateDays(it) }
                }
                Status.LOADING -> showLoading()
                Status.ERROR -> {
                    hideLoading()
                    networkError()
                }
            }
        })
    }

    /**
     * Called again after every day rebuild, so the old observers are removed first. Without this,
     * each refresh would add one more observer, and a single selection would update the buttons
     * and track the day several times.
     */
    private fun observeSelectedBroadcastDays() {
        onDemandViewModel.selectedBroadcastDay.removeObservers(viewLifecycleOwner)
        onDemandViewModel.selectedBroadcastDay.observe(viewLifecycleOwner, Observer { selectedBroadcastDay ->
            highlightMenuSelected()
            dayMenuSelected(selectedBroadcastDay)
        })
    }

    private fun highlightMenuSelected() {
        // The highlight button gets a border only in highlight mode; the resource id 0 clears that
        // background again.
        if (onDemandViewModel.isModeHighlight()) {
            requireView().findViewById<LinearLayout?>(R.id.highlight)?.isSelected = true
            requireView().findViewById<LinearLayout?>(R.id.highlight)?.setBackgroundResource(R.drawable.border)
        } else {
            requireView().findViewById<LinearLayout?>(R.id.highlight)?.isSelected = false
            requireView().findViewById<LinearLayout?>(R.id.highlight)?.setBackgroundResource(0)
        }
    }

    private fun dayMenuSelected(selectedBroadcastDay: BroadcastDay?) {
        // Every day button gets the new day and sets its own state from it; a day is tracked only
        // when one is set.
        dayViewHolders.forEach { it.selectedBroadcastDay(selectedBroadcastDay) }
        if (selectedBroadcastDay != null) {
            oewaTracker.trackCategory(
                OewaPath.Builder()
                    .category(OewaPath.Categories.onDemand())
                    .action(OewaPath.Actions.sevenDays(selectedBroadcastDay.day))
                    .build()
            )
        }
    }

    private fun observeBroadcasts() {
        onDemandViewModel.broadcasts.observe(viewLifecycleOwner, Observer { broadcasts ->
            broadcasts?.let { broadcastList ->
                if (playerViewModel.currentPlayerMode.value == PlayerMode.ON_DEMAND) {
                    setSelectedBroadcast(playerViewModel.currentSong.value?.broadcast?.id, false)
                } else {
                    updateBroadcastAdapter(broadcastList)
                }


            }
        })
    }

    private fun observeHighlights() {
        onDemandViewModel.highlight.observe(viewLifecycleOwner, Observer { highlights ->
            when (highlights?.status ?: return@Observer) {
                Status.SUCCESS -> {
                    hideLoading()
                    highlights.data?.let { updateHighlightAdapter(it) }
                }
                Status.LOADING -> showLoading()
                Status.ERROR -> {
                    hideLoading()
                    networkError()
                }
            }
        })
    }

    private fun observePlayerMode() {
        playerViewModel.currentPlayerMode.observe(viewLifecycleOwner, Observer {
            // Switching to live playback clears the playing broadcast by passing id 0 with reset
            // true.
            if (it == PlayerMode.LIVE) setSelectedBroadcast(0, true)
        })
    }

    private fun observeCurrentSong() {
        playerViewModel
            .currentSong
            .observe(viewLifecycleOwner, Observer { currentSong ->
                currentSong?.broadcast
            })
    }

    private fun updateDays(broadcastDays: List<BroadcastDay>) {
        // The container is emptied and the holder list is replaced, so repeated emissions do not
        // stack duplicate buttons or keep stale holders.
        requireView().findViewById<LinearLayout>(R.id.day_container).removeAllViews()
        dayViewHolders = mutableListOf()

        broadcastDays.forEach { day ->
            val holder = DayViewHolder.create(requireView().findViewById<LinearLayout>(R.id.day_container)) {
                // A null day from the click callback is ignored.
                it?.let { onDemandViewModel.selectBroadcastDay(it) }
            }
            holder.bind(day)
            requireView().findViewById<LinearLayout>(R.id.day_container).addView(holder.itemView)
            dayViewHolders.add(holder)
        }
        // Observing again after the new holders exist lets LiveData deliver its latest selected
        // day to them right away.
        observeSelectedBroadcastDays()
    }

    private fun updateBroadcastAdapter(broadcasts: List<Broadcast>) {
        // The broadcast adapter is installed only outside highlight mode, and the highlight
        // adapter only inside it, so the two sources never replace each other's content in the
        // shared RecyclerView.
        if (!onDemandViewModel.isModeHighlight()) {
            val broadcastAdapter = BroadcastsAdapter(broadcasts) { id: Int, programKey: String, broadcastDay: Int, isFuture: Boolean ->
                Timber.d("BROADCAST CLICKED $programKey $broadcastDay")
                // Clicks on future broadcasts do nothing. A valid click plays the stream, marks
                // the item, tracks it and opens the player screen.
                if (!isFuture) {
                    playerViewModel.playOnDemandStream(programKey, broadcastDay)
                    setSelectedBroadcast(id, false)
                    oewaTracker.trackCategory(OewaPath.Builder().category(OewaPath.Categories.onDemand()).action(OewaPath.Actions.sevenDaysSelectBroadcast(programKey)).build())
                    findNavController().navigate(R.id.live_dest)
                }
            }
            // swapAdapter with false replaces the adapter without first recycling the item views
            // that are already shown.
            requireView().findViewById<RecyclerView>(R.id.recycler_view)?.swapAdapter(
                broadcastAdapter,
                false
            )
        }
    }

    private fun updateHighlightAdapter(highlights: List<Highlight>) {
        if (onDemandViewModel.isModeHighlight()) {
            val highlightAdapter = HighlightsAdapter(highlights) { programKey: String, day: Int, start: Int ->
                Timber.d("BROADCAST CLICKED $programKey $day")
                playerViewModel.playOnDemandStream(programKey, day, start)
                // Highlight playback does not tie to a listed broadcast, so the selection is reset
                // with id 0, the same as for live mode.
                setSelectedBroadcast(0, true)
                oewaTracker.trackCategory(OewaPath.Builder().category(OewaPath.Categories.onDemand()).action(OewaPath.Actions.sevenDaysSelectFeatured(programKey)).build())
                findNavController().navigate(R.id.live_dest)
            }
            requireView().findViewById<RecyclerView>(R.id.recycler_view)?.swapAdapter(highlightAdapter, false)
        }
    }

    private fun showLoading() {
        // Shows the swipe-refresh spinner, which hideLoading stops again on each SUCCESS or ERROR.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.isRefreshing = true
    }

    private fun hideLoading() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.isRefreshing = false
    }

    /**
     * The playing broadcast is stored first, so the adapter built next reflects it. If broadcasts
     * have not loaded yet, the list is not touched, and in highlight mode updateBroadcastAdapter
     * changes nothing.
     */
    private fun setSelectedBroadcast(id: Int?, reset: Boolean) {
        onDemandViewModel.setPlayingBroadcast(id, reset)
        val broadcasts = onDemandViewModel.broadcasts.value
        broadcasts?.let { updateBroadcastAdapter(broadcasts) }
    }
}
