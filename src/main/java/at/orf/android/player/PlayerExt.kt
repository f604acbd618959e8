/*
 * Extension helpers for the player timeline. They check whether a broadcast item may be started,
 * find items and broadcasts by time or id, flatten a list of broadcasts into one item list, and
 * smooth-scroll a RecyclerView with a chosen snap mode.
 */
package at.orf.android.player

import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

import at.orf.android.ondemand.model.Broadcast
import at.orf.android.ondemand.model.BroadcastItem
import at.orf.android.ondemand.model.ItemType

import org.joda.time.DateTime

/**
 * True for on-demand items whose type is one of nine listed ItemType ids, without looking at the
 * start time.
 */
val BroadcastItem.isPlayableType: Boolean
    get() = isOnDemand && (type == ItemType.BP.id || type == ItemType.CONTRIBUTION.id || type == ItemType.PR.id ||
            type == ItemType.NEWS.id || type == ItemType.WEATHER.id || type == ItemType.TRAFFIC.id ||
            type == ItemType.SPORT.id || type == ItemType.DJ.id || type == ItemType.COMEDY.id)

/**
 * Adds a time rule to isPlayableType: an item with no start is allowed, otherwise it must have
 * started more than two minutes ago. At 10:00, an item starting 09:59 fails and one starting 09:57
 * passes.
 */
val BroadcastItem.isPlayable: Boolean
    get() {
        return (startISO == null || startISO!!.isBefore(DateTime().minusMinutes(2))) && isOnDemand &&
                (type == ItemType.BP.id || type == ItemType.CONTRIBUTION.id || type == ItemType.PR.id ||
                        type == ItemType.NEWS.id || type == ItemType.WEATHER.id || type == ItemType.TRAFFIC.id ||
                        type == ItemType.SPORT.id || type == ItemType.DJ.id || type == ItemType.COMEDY.id)
    }

/**
 * Returns the index of the item with the latest start strictly before time. With no match,
 * indexOf(null) gives -1 unless the list holds a null entry; a null items list gives 0.
 */
fun Broadcast.getNearestPreviousBroadcastItem(time: DateTime?): Int {
    var nearItem: BroadcastItem? = null
    this.items?.forEach { item ->
        if (item?.startISO != null && item.startISO.isBefore(time) &&
            (nearItem == null || item.startISO.isAfter(nearItem?.startISO))
        ) {
            nearItem = item
        }
    }
    return this.items?.indexOf(nearItem) ?: 0
}

fun RecyclerView.smoothSnapToPosition(position: Int, snapMode: Int = LinearSmoothScroller.SNAP_TO_START) {
    val smoothScroller = object : LinearSmoothScroller(context) {
        override fun getVerticalSnapPreference(): Int = snapMode
        override fun getHorizontalSnapPreference(): Int = snapMode
    }
    // Negative positions, such as -1 from getNearestPreviousBroadcastItem, are ignored and nothing
    // scrolls.
    if (position >= 0) {
        smoothScroller.targetPosition = position
        layoutManager?.startSmoothScroll(smoothScroller)
    }
}

/**
 * Start is inclusive and end exclusive, so a time equal to one broadcast's end matches the next
 * broadcast starting then.
 */
fun List<Broadcast>.getBroadcastByTime(time: DateTime): Broadcast? {
    return this.find {
        (time.isAfter(it?.startISO) || time.isEqual(it?.startISO)) &&
                time.isBefore(it?.endISO)
    }
}

fun List<Broadcast>.getLiveBroadcastItems(): List<BroadcastItem?> {
    val itemList = mutableListOf<BroadcastItem?>()
    this.forEach {
        it?.items?.let { items -> itemList.addAll(items) }
    }
    return itemList
}

fun List<Broadcast>.getBroadcastByItem(item: BroadcastItem): Broadcast? {
    return this.find { it?.items?.find { bItem -> bItem.id == item.id } != null }
}
