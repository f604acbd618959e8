/*
 * Holds the list of traffic items, which may itself be null.
 */
package at.orf.android.traffic.models

data class TrafficInfo(
        val trafficItems: List<TrafficItem>?
)
