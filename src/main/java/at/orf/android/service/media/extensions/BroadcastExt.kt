/*
 * Extension functions that prune a Broadcast's item list and look up its items, marks and streams
 * by time or id. filterItems overwrites items in place, so getBroadcastItemByTime and getItemById
 * only see the kept items if it ran first. The time lookups read the startISO/endISO DateTimes and
 * skip any entry where either one is null.
 */
package at.orf.android.service.media.extensions

import at.orf.android.ondemand.model.Broadcast
import at.orf.android.ondemand.model.BroadcastItem
import at.orf.android.ondemand.model.ItemType
import at.orf.android.ondemand.model.Mark
import at.orf.android.ondemand.model.MarkType
import at.orf.android.ondemand.model.Stream
import org.joda.time.DateTime

fun Broadcast.filterItems() {
    // A null items list stays null; otherwise an item is kept only if its title is non-empty,
    // isOnDemand is true and its type is one of the listed ids.
    this.items =
            items?.filter {
                it.title != null &&
                        it.title!!.isNotEmpty() &&
                        it.isOnDemand == true &&
                        (it.type == ItemType.CONTRIBUTION.id ||
                                it.type == ItemType.PR.id ||
                                it.type == ItemType.MUSIC.id ||
                                it.type == ItemType.NEWS.id ||
                                it.type == ItemType.WEATHER.id ||
                                it.type == ItemType.TRAFFIC.id ||
                                it.type == ItemType.COMEDY.id ||
                                it.type == ItemType.SPORT.id ||
                                it.type == ItemType.DJ.id ||
                                it.type == ItemType.BP.id ||
                                it.type == ItemType.POD.id)
            }
                    ?.toMutableList()
}

/**
 * Joda treats a null dateTime in these comparisons as the current instant.
 */
fun Broadcast.getBroadcastItemByTime(dateTime: DateTime?): BroadcastItem? {
    var result: BroadcastItem? = null

    if (items != null) {
        for (item in items!!) {
            val start = item.startISO
            val end = item.endISO

            // Both ends count as matches, so an item ending at 10:00 and one starting at 10:00
            // both match a query of 10:00.
            if ((start != null && end != null) &&
                    (start.isBefore(dateTime) && end.isAfter(dateTime) || start.isEqual(dateTime) || end.isEqual(dateTime))
            ) {
                if (result == null) {
                    result = item
                } else {
                    // Overlaps go to the latest start: with matches starting at 9:00 and 9:30, the
                    // 9:30 item wins, while equal starts keep the earlier entry in the list.
                    if (start.isAfter(result.startISO)) {
                        result = item
                    }
                }
            }
        }
    }
    return result
}

fun Broadcast.getFirstMarkIn(): Mark? {
    return marks?.firstOrNull { it.type == MarkType.MARK_IN.id }
}

fun Broadcast.getStream(time: DateTime): Stream? {
    return streams?.firstOrNull {
        val start = it.startISO
        val end = it.endISO
        // Unlike the item lookup, the end instant is excluded here, so a stream that ends exactly
        // at time does not match.
        return@firstOrNull start != null &&
                end != null &&
                (start.isBefore(time) && end.isAfter(time) || start.isEqual(time))
    }
}

fun Broadcast.getItemById(id: Int): BroadcastItem? {
    return this.items?.firstOrNull { it.id == id }
}
