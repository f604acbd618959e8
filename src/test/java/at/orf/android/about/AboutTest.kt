package at.orf.android.about

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.navigation.findNavController
import at.orf.android.AppTest
import at.orf.android.MainActivity
import at.orf.android.R
import at.orf.android.host.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Calendar

class AboutTest : AppTest() {

    @Test
    fun aboutShowsVersionAndYearAndOpensItsLinksOutside() {
        Host.bindMusicService(app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findNavController(R.id.my_nav_host_fragment).navigate(R.id.more_dest)
        // The action is defined from more_dest, so the controller has to be there first or
        // navigate would not find it.
        main.findNavController(R.id.my_nav_host_fragment).navigate(R.id.action_more_dest_to_about_dest)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

        assertEquals("Letztes Update: Version 2.0.10 (100034)", main.findViewById<TextView>(R.id.version).text.toString())
        // The year is read at run time, so the expected text follows the current year.
        assertEquals("© 2008 - ${Calendar.getInstance().get(Calendar.YEAR)} ORF", main.findViewById<TextView>(R.id.copy_right).text.toString())

        main.findViewById<TextView>(R.id.imprint).performClick()
        // nextStartedActivity takes the intent off the recorded list, so the next click is checked
        // on its own.
        val imprint = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, imprint.action)
        assertEquals("https://vorarlberg.radio.example/impressum", imprint.dataString)

        main.findViewById<TextView>(R.id.about).performClick()
        val about = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, about.action)
        assertEquals("https://vorarlberg.radio.example/ueber", about.dataString)
    }
}
