/*
 * Builds the navigation action that takes the on-demand screen to search, with no arguments
 * attached.
 */
package at.orf.android.ondemand.ui

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import at.orf.android.R

class OnDemandFragmentDirections private constructor() {
    companion object {
        fun actionOnDemandDestToSearchDest(): NavDirections =
            ActionOnlyNavDirections(R.id.action_on_demand_dest_to_search_dest)
    }
}
