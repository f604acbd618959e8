/*
 * Checks the lookup and filter helpers for broadcasts on hand-built models, with no backend
 * involved. Every time is given in minutes from t0, so each case reads as an offset within one
 * broadcast day. item and broadcast fill the long constructors with fixed values, leaving as
 * parameters only the times, type, title, on-demand flag, items, streams and marks that the checks
 * vary.
 */
package at.orf.android.service

import at.orf.android.AppTest
import at.orf.android.ondemand.model.Broadcast
import at.orf.android.ondemand.model.BroadcastItem
import at.orf.android.ondemand.model.Mark
import at.orf.android.ondemand.model.Stream
import at.orf.android.player.getBroadcastByTime
import at.orf.android.service.media.extensions.filterItems
import at.orf.android.service.media.extensions.getBroadcastItemByTime
import at.orf.android.service.media.extensions.getFirstMarkIn
import at.orf.android.service.media.extensions.getStream
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules playback rests on: the item, the broadcast and the stream at a time, the first mark-in, the items shown. */
class BroadcastRulesTest : AppTest() {

    /**
     * A parsed instant with an explicit zone offset, so results do not depend on the machine's
     * clock or zone.
     */
    private val t0 = DateTime.parse("2026-12-10T05:00:00+01:00")
    /**
     * Minutes may be negative: at(-300) is five hours before t0.
     */
    private fun at(minutes: Int) = t0.plusMinutes(minutes)

    /**
     * from fills two of the constructor's time slots; a null from or to leaves that time unset.
     */
    private fun item(id: Int, from: Int?, to: Int?, type: String = "M", title: String? = "Titel $id", onDemand: Boolean = true) =
        BroadcastItem(id, 20261210, "morgen", title, null, null, onDemand, from?.let(::at), to?.let(::at), from?.let(::at),
            false, null, null, type, null, 0, false, false)

    /**
     * The key also fills the next string field, and from fills the third time slot as well.
     */
    private fun broadcast(key: String, from: Int, to: Int, items: List<BroadcastItem> = emptyList(), streams: List<Stream> = emptyList(), marks: List<Mark> = emptyList()) =
        Broadcast(1, 20261210, key, key, null, null, true, at(from), at(to), at(from), false, null, null, items, streams, marks, null, null, null)

    @Test
    fun itemByTimeIsTheLatestStartedItemRunningThen() {
        val news = item(1, 0, 4, "N")
        val song = item(2, 4, 8)
        // longFeature runs from 8 to 30 and insideFeature from 10 to 12 lies inside it, so
        // overlapping items are covered.
        val longFeature = item(3, 8, 30, "B")
        val insideFeature = item(4, 10, 12)
        // Without times, this item must never be picked.
        val undated = item(5, null, null)
        val broadcast = broadcast("morgen", 0, 60, listOf(news, song, longFeature, insideFeature, undated))

        // Before any item starts there is no match.
        assertNull(broadcast.getBroadcastItemByTime(at(-1)))
        assertEquals(news, broadcast.getBroadcastItemByTime(at(0)))
        assertEquals(news, broadcast.getBroadcastItemByTime(at(2)))
        // At 4 news ends and song starts; the later-started item wins.
        assertEquals(song, broadcast.getBroadcastItemByTime(at(4)))
        // At 11 both features run, and the one started later, insideFeature, is returned.
        assertEquals(insideFeature, broadcast.getBroadcastItemByTime(at(11)))
        // Once insideFeature is over, the enclosing feature is found again.
        assertEquals(longFeature, broadcast.getBroadcastItemByTime(at(12).plusSeconds(1)))
        // Its end minute still counts, so the item end is inclusive.
        assertEquals(longFeature, broadcast.getBroadcastItemByTime(at(30)))
        // Past the last item's end there is no match, although the broadcast runs until 60.
        assertNull(broadcast.getBroadcastItemByTime(at(31)))
    }

    @Test
    fun broadcastByTimeIsTheOneRunningFromItsStart() {
        val night = broadcast("nacht", -300, 0)
        val morning = broadcast("morgen", 0, 240)
        val broadcasts = listOf(night, morning)

        // A broadcast's start is inclusive.
        assertEquals(night, broadcasts.getBroadcastByTime(at(-300)))
        assertEquals(night, broadcasts.getBroadcastByTime(at(-1)))
        // A timeline item at a broadcast's start (the hourly news) belongs to the broadcast starting then
        assertEquals(morning, broadcasts.getBroadcastByTime(at(0)))
        assertEquals(morning, broadcasts.getBroadcastByTime(at(239)))
        // Before the earliest start no broadcast is returned.
        assertNull(broadcasts.getBroadcastByTime(at(-301)))
    }

    @Test
    fun streamByTimeAndFirstMarkIn() {
        val first = Stream("vbg", "Teil 1", "20261210_morgen_1", at(0), at(120))
        // The streams leave a gap from 120 to 125.
        val second = Stream("vbg", "Teil 2", "20261210_morgen_2", at(125), at(240))
        // The marks are out of order with an out mark first; only in marks count, and the earliest
        // wins: 3, not 125.
        val broadcast = broadcast("morgen", 0, 240, streams = listOf(first, second),
            marks = listOf(Mark("out", at(239), 0), Mark("in", at(3), 0), Mark("in", at(125), 0)))

        assertEquals(first, broadcast.getStream(at(0)))
        assertEquals(first, broadcast.getStream(at(119)))
        // Unlike items, a stream's end is exclusive, and the gap returns null.
        assertNull(broadcast.getStream(at(120)))
        assertNull(broadcast.getStream(at(122)))
        assertEquals(second, broadcast.getStream(at(125)))
        assertNull(broadcast.getStream(at(240)))
        assertNull(broadcast.getStream(at(-1)))

        assertEquals(at(3), broadcast.getFirstMarkIn()?.timestampISO)
        // With only an out mark there is no mark-in.
        assertNull(broadcast("morgen", 0, 240, marks = listOf(Mark("out", at(239), 0))).getFirstMarkIn())
    }

    @Test
    fun filterItemsKeepsTitledOnDemandContentOnly() {
        // Each kept type gets its own id and one-minute slot.
        val kept = listOf("N", "NV", "NW", "M", "B", "BC", "BP", "POD", "NS", "DJ", "PR").mapIndexed { i, type -> item(i, i, i + 1, type) }
        // Each dropped item is otherwise keepable: five other types, an empty title, a null title,
        // and one not on demand.
        val dropped = listOf("J", "W", "S", "G", "A").mapIndexed { i, type -> item(100 + i, i, i + 1, type) } +
            item(200, 0, 1, title = "") + item(201, 0, 1, title = null) + item(202, 0, 1, onDemand = false)
        val broadcast = broadcast("morgen", 0, 60, kept + dropped)

        // The effect is read from broadcast.items, which the call changes.
        broadcast.filterItems()

        // The kept items come first in the input, so this equality also checks that their order
        // survives.
        assertEquals(kept, broadcast.items)
    }
}
