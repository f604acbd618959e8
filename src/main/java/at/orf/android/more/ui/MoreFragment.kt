/*
 * Shows the more screen as a two-column grid of menu entries and turns taps into navigation.
 * onViewCreated builds the entry list, an adapter whose click callback routes to menuItemSelected,
 * and a span lookup that lets full-row entries take both columns. menuItemSelected matches the
 * entry's type key against the TYPE_ constants and navigates with the matching
 * MoreFragmentDirections action.
 */
package at.orf.android.more.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.R
import at.orf.android.more.models.MoreMenuItem
import at.orf.android.more.models.TYPE_ABOUT
import at.orf.android.more.models.TYPE_ALARM_CLOCK
import at.orf.android.more.models.TYPE_FAVORITES
import at.orf.android.more.models.TYPE_MESSAGE
import at.orf.android.more.models.TYPE_PODCASTS
import at.orf.android.more.models.TYPE_PUSH
import at.orf.android.more.models.TYPE_RATE_US
import at.orf.android.more.models.TYPE_SLEEP_TIMER
import at.orf.android.more.models.TYPE_TRAFFIC
import timber.log.Timber

class MoreFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_more, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This runs after the layout is inflated, so the recycler view can be found through view.
        initMoreItems()
    }

    private fun initMoreItems() {
        // Each row has two spans: a grid entry takes one and a full-row entry takes both.
        val manager = GridLayoutManager(activity, 2)
        val adapter = MoreAdapter(menuItems) {
            menuItemSelected(it)
        }
        // Span sizes come from the adapter's view type, so they follow each entry's fullRow flag.
        // With the seven grid entries listed first, positions 0 to 6 fill rows of two, two, two
        // and one. Position 7 (about) needs 2 spans, so it starts a new row, and position 8 does
        // the same.
        manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return when (adapter.getItemViewType(position)) {
                    R.layout.item_more_full_row -> 2
                    else -> 1
                }
            }
        }
        // view is set here because this runs from onViewCreated; calling initMoreItems before the
        // view exists would throw on the !! operator.
        view!!.findViewById<RecyclerView>(R.id.recycler_view).layoutManager = manager
        view!!.findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
    }

    private fun menuItemSelected(moreMenuItem: MoreMenuItem) {
        // A type with no branch falls through without any action, so a new entry type needs its
        // own branch here and an action in MoreFragmentDirections.
        when (moreMenuItem.type) {
            TYPE_ABOUT -> findNavController().navigate(MoreFragmentDirections.actionMoreDestToAboutDest())
            TYPE_FAVORITES -> findNavController().navigate(MoreFragmentDirections.actionMoreDestToFavoritesFragment())
            TYPE_SLEEP_TIMER -> findNavController().navigate(MoreFragmentDirections.actionMoreDestToSleepTimerDest())
            // Push topics open with the push title and no preselected topic.
            TYPE_PUSH -> findNavController().navigate(
                MoreFragmentDirections.actionMoreDestToPushTopicsFragment(title = getString(R.string.push_title), topic = null)
            )
            TYPE_TRAFFIC -> findNavController().navigate(MoreFragmentDirections.actionMoreDestToTrafficMapFragment())
            TYPE_PODCASTS -> findNavController().navigate(MoreFragmentDirections.actionMoreDestToPodcastsFragment())
            TYPE_RATE_US -> Timber.d(moreMenuItem.title)
            TYPE_ALARM_CLOCK -> findNavController().navigate(MoreFragmentDirections.actionMoreDestToAlarmFragment())
            TYPE_MESSAGE -> findNavController().navigate(MoreFragmentDirections.actionMoreDestToMessageToOe3Fragment())
        }
    }

    /**
     * The list is rebuilt on every read, with titles from getString, so it only works while the
     * fragment is attached. List order is the display order.
     */
    private val menuItems: List<MoreMenuItem>
        get() = listOf(
            MoreMenuItem(
                fullRow = false,
                type = TYPE_PODCASTS,
                title = getString(R.string.podcasts),
                iconResId = R.drawable.podcasts
            ),
            MoreMenuItem(
                fullRow = false,
                type = TYPE_TRAFFIC,
                title = getString(R.string.traffic),
                iconResId = R.drawable.traffic
            ),
            MoreMenuItem(
                fullRow = false,
                type = TYPE_ALARM_CLOCK,
                title = getString(R.string.alarm_clock),
                iconResId = R.drawable.alarm
            ),
            MoreMenuItem(
                fullRow = false,
                type = TYPE_SLEEP_TIMER,
                title = getString(R.string.sleep_timer),
                iconResId = R.drawable.sleeptimer
            ),
            MoreMenuItem(
                fullRow = false,
                type = TYPE_PUSH,
                title = getString(R.string.push),
                iconResId = R.drawable.push
            ),
            MoreMenuItem(
                fullRow = false,
                type = TYPE_FAVORITES,
                title = getString(R.string.favorites),
                iconResId = R.drawable.favorites
            ),
            MoreMenuItem(
                fullRow = false,
                type = TYPE_MESSAGE,
                title = getString(R.string.message_to_oe3),
                iconResId = R.drawable.message
            ),
            MoreMenuItem(
                fullRow = true,
                type = TYPE_ABOUT,
                title = getString(R.string.about),
                iconResId = null
            ),
            MoreMenuItem(
                fullRow = true,
                type = TYPE_RATE_US,
                title = getString(R.string.rate_us),
                iconResId = null
            )
        )
}
