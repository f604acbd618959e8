/*
 * Opens the More screen of MainActivity and checks that its grid has nine entries. Each entry must
 * show its title and lead to its navigation destination when tapped, and the back stack is popped
 * to return to More after each check.
 */
package at.orf.android.more

import android.view.View
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.AppTest
import at.orf.android.MainActivity
import at.orf.android.R
import at.orf.android.host.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class MoreTest : AppTest() {

    @Test
    fun moreGridOpensTheScreenOfEachEntry() {
        Host.bindMusicService(app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = main.findNavController(R.id.my_nav_host_fragment)
        main.findViewById<View>(R.id.more_dest).performClick()
        idle(500)
        assertEquals(R.id.more_dest, nav.currentDestination?.id)
        val recycler = main.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(9, recycler.adapter!!.itemCount)

        val entries = listOf(
            "Podcasts" to R.id.podcasts_dest, "Verkehr" to R.id.traffic_map_dest, "Radiowecker" to R.id.alarm_dest,
            "Sleeptimer" to R.id.sleep_timer_dest, "Push" to R.id.push_dest, "Favoriten" to R.id.favorites_dest,
            "Nachricht ans Studio" to R.id.message_dest, "Über Radio Vorarlberg" to R.id.about_dest,
            "Bewerten Sie uns" to R.id.more_dest) // rate us only logs
        for ((index, entry) in entries.withIndex()) {
            val list = main.findViewById<RecyclerView>(R.id.recycler_view)
            list.scrollToPosition(index)
            idle(100)
            // Scrolling to the position and then idling lets layout bind a view holder for it.
            val item = list.findViewHolderForAdapterPosition(index)!!.itemView
            assertEquals(entry.first, item.findViewById<TextView>(R.id.title).text.toString())
            item.performClick()
            idle(500)
            // Resource entry names are compared instead of ids, so a mismatch reads as names, with
            // the entry title as the message.
            assertEquals(entry.first, main.resources.getResourceEntryName(entry.second),
                main.resources.getResourceEntryName(nav.currentDestination!!.id))
            // The rate entry keeps More as the destination, so popping there would leave the
            // screen.
            if (entry.second != R.id.more_dest) {
                nav.popBackStack()
                idle(500)
            }
        }
    }
}
