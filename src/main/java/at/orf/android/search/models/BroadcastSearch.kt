/*
 * Holds the broadcast data of one search hit, with every field nullable. The start and end times
 * are typed as Joda DateTime.
 */
package at.orf.android.search.models

import at.orf.android.ondemand.model.Broadcast
import org.joda.time.DateTime

class BroadcastSearch(
    val href: String?,
    val station: String?,
    val entity: String?,
    val id: Int?,
    val broadcastDay: Int?,
    val programKey: String?,
    val program: String?,
    val title: String?,
    val type: String?,
    val subtitle: String?,
    val ressort: String?,
    val state: String?,
    val isOnDemand: Boolean?,
    val isGeoProtected: Boolean?,
    val startISO: DateTime?,
    val endISO: DateTime?,
    val description: String?,
    val interpreter: String?,
    val broadcast: Broadcast?
)

/**
 * Top-level string constants, usable without a BroadcastSearch instance.
 */
const val ENTITY_BROADCAST = "Broadcast"
const val ENTITY_BROADCAST_ITEM = "BroadcastItem"
