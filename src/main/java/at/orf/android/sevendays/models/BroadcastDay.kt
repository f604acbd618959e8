/*
 * Groups one day's broadcasts with its day number and its date, which may be null.
 */
package at.orf.android.sevendays.models

import at.orf.android.ondemand.model.Broadcast

import org.joda.time.DateTime

data class BroadcastDay(
    val dateISO: DateTime?,
    val day: Int,
    val broadcasts: List<Broadcast>?
)
