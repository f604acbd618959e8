/*
 * Tests for the traffic screens reached from More. The map shows one mark per traffic item, placed
 * by its first coordinate, and a control on it switches to the list. The list shows each item's
 * street, description, district and icon as the backend serves them, and hides fields that are
 * empty. Expected values come from the backend's JSON through `json`.
 */
package at.orf.android.traffic

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import at.orf.android.AppTest
import at.orf.android.MainActivity
import at.orf.android.R
import at.orf.android.host.Host
import at.orf.android.mapstub.MarkMapView
import at.orf.android.traffic.models.TrafficItem
import at.orf.android.traffic.ui.TrafficItemAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TrafficTest : AppTest() {

    /**
     * Reads the trafficItems array of the traffic info response, as JSON objects in the order the
     * backend sends them.
     */
    private fun trafficItems() = json("RadioAppBackend/api/v3/vbg/trafficInfo").asJsonObject["trafficItems"].asJsonArray.map { it.asJsonObject }

    /** MainActivity on More, then Traffic: the map screen. */
    private fun trafficMap(): MainActivity {
        val main = fromMore(R.string.traffic)
        assertTrue(Host.waitUntil(2000) { destination(main) == R.id.traffic_map_dest })
        return main
    }

    @Test
    fun mapShowsOneMarkPerTrafficItemPlacedByItsCoordinates() {
        val items = trafficItems()
        // Only the first coordinate of each item is used for the mark's position.
        val coordinates = items.map { it["coordinates"].asJsonArray[0].asJsonObject }
        val longitudes = coordinates.map { it["longitude"].asDouble }
        val latitudes = coordinates.map { it["latitude"].asDouble }
        val main = trafficMap()

        val map = screen(main).findViewById<MarkMapView>(R.id.traffic_map)
        assertTrue(Host.waitUntil(5000) { map.marks.size == items.size })
        assertTrue(map.width > 0 && map.height > 0)
        // The loops below assume that markPoints is in the same order as the backend items.
        val points = map.markPoints
        // West to east left to right, north to south top to bottom
        for (i in items.indices) for (j in items.indices) {
            assertEquals(longitudes[i] > longitudes[j], points[i].x > points[j].x)
            assertEquals(latitudes[i] > latitudes[j], points[i].y < points[j].y)
        }
        // No two marks may land on exactly the same point.
        assertEquals(items.size, points.distinct().size)

        // The control switches to the list
        screen(main).findViewById<View>(R.id.show_traffic_list).performClick()
        assertTrue(Host.waitUntil(2000) { destination(main) == R.id.traffic_list_dest })
    }

    @Test
    fun listShowsStreetDescriptionDistrictAndIconOfEachItem() {
        val items = trafficItems()
        val main = trafficMap()
        screen(main).findViewById<View>(R.id.show_traffic_list).performClick()
        assertTrue(Host.waitUntil(2000) { destination(main) == R.id.traffic_list_dest })

        // Waits for the adapter's type and item count, because the list is filled asynchronously.
        assertTrue(Host.waitUntil(5000) { (list(main).adapter as? TrafficItemAdapter)?.itemCount == items.size })
        items.forEachIndexed { i, item ->
            val row = row(list(main), i)
            assertEquals(item["street"].asString, row.findViewById<TextView>(R.id.street).text.toString())
            assertEquals(item["text"].asString, row.findViewById<TextView>(R.id.description).text.toString())
            assertEquals(item["district"].asString, row.findViewById<TextView>(R.id.district).text.toString())
            // Icons load asynchronously, so each row's drawable is polled.
            assertTrue(Host.waitUntil(5000) { row.findViewById<ImageView>(R.id.icon).drawable != null })
            // Requests are recorded as "GET /path". Dropping the prefix and matching the end of
            // eventImage shows that the image was fetched from the backend.
            assertTrue(backend.requests().any { item["eventImage"].asString.endsWith(it.removePrefix("GET /")) })
        }
    }

    @Test
    fun emptyFieldsOfAnItemAreHidden() {
        val main = trafficMap()
        screen(main).findViewById<View>(R.id.show_traffic_list).performClick()
        assertTrue(Host.waitUntil(5000) { list(main).adapter is TrafficItemAdapter })
        // Reads the currently attached rows on every call, since rows change when the adapter is
        // swapped.
        val icons = { (0 until list(main).childCount).map { list(main).getChildAt(it).findViewById<ImageView>(R.id.icon).drawable } }
        // Waits until all icons of the first adapter have loaded before swapping in the test
        // adapter.
        assertTrue(Host.waitUntil(5000) { icons().isNotEmpty() && icons().all { it != null } })
        // An item as the backend may send it: no street, an empty district; a second one with all fields
        list(main).swapAdapter(TrafficItemAdapter(listOf(
            TrafficItem(1, "", "Stau", null, 101, null, null, false),
            TrafficItem(2, "Bregenz", "Baustelle", "A14", 701, null, null, false))), false)
        // The condition is always false, so this just waits 500 ms for the new rows to be laid
        // out; the result is ignored.
        Host.waitUntil(500) { false }
        val sparse = row(list(main), 0)
        assertEquals(View.GONE, sparse.findViewById<View>(R.id.street).visibility)
        assertEquals(View.GONE, sparse.findViewById<View>(R.id.district).visibility)
        assertEquals(View.VISIBLE, sparse.findViewById<View>(R.id.description).visibility)
        // Neither of the two items gets an icon drawable.
        assertEquals(listOf(null, null), icons())
        val full = row(list(main), 1)
        // The item with every field filled shows all three views.
        listOf(R.id.street, R.id.district, R.id.description).forEach { assertEquals(View.VISIBLE, full.findViewById<View>(it).visibility) }
    }
}
