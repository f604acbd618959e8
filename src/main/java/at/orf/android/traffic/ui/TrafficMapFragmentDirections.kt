/*
 * Provides the argument-free navigation action from the traffic map to the traffic list; the
 * private constructor prevents instances.
 */
package at.orf.android.traffic.ui

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import at.orf.android.R

class TrafficMapFragmentDirections private constructor() {
    companion object {
        fun actionTrafficMapDestToTrafficListFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_traffic_map_dest_to_trafficListFragment)
    }
}
