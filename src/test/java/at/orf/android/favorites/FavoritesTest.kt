/*
 * Seeds three favourites of different item types, taken from a broadcast the backend serves, and
 * checks the favourites screen reached from More: newest first, colour and interpreter by type,
 * the share text, the popup shown only for music, and deleting one row. The items are saved
 * through FavoritesRepository before the screen opens, so the screen reads them from there.
 */
package at.orf.android.favorites

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.AppTest
import at.orf.android.MainActivity
import at.orf.android.R
import at.orf.android.favorites.model.FavoriteSong
import at.orf.android.favorites.repository.FavoritesRepository
import at.orf.android.host.Host
import at.orf.android.ondemand.model.BroadcastItem
import com.google.gson.Gson
import com.google.gson.JsonParser
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.net.URL

class FavoritesTest : AppTest() {

    /** The items of yesterday's morning broadcast on the stand-in backend, read with the app's Gson. */
    private fun items(): List<BroadcastItem> {
        // The app's own Gson from Koin, so items parse with the same field mapping the app uses.
        val gson = GlobalContext.get().get<Gson>()
        val day = DateTime.now().minusDays(1).toString("yyyyMMdd")
        // Fetched synchronously on the test thread; the day is yesterday in yyyyMMdd form from the
        // current clock.
        return JsonParser.parseString(URL(backend.baseUrl() + "vbg/api/json/current/broadcast/morgen/$day").readText()).asJsonObject["items"]
            .asJsonArray.map { gson.fromJson(it, BroadcastItem::class.java) }
    }

    @Test
    fun favouritesListNewestFirstDeleteShareAndPopup() {
        Host.bindMusicService(app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val items = items()
        // One item per type code M, B and N; first throws if the broadcast holds none of a code.
        val song = items.first { it.type == "M" }
        val contribution = items.first { it.type == "B" }
        val news = items.first { it.type == "N" }
        // Saved as the song info's favourite button saves them: oldest first
        val favorites = GlobalContext.get().get<FavoritesRepository>()
        // Added news, song, contribution in that order, so the newest-first list shows them
        // reversed.
        listOf(news, song, contribution).forEach { favorites.addFavorite(FavoriteSong(it.id, it)) }

        main.findNavController(R.id.my_nav_host_fragment).navigate(R.id.more_dest)
        main.findNavController(R.id.my_nav_host_fragment).navigate(R.id.action_more_dest_to_favoritesFragment)
        idle(500)
        // Reads only the RecyclerView's attached children, which here are all three rows.
        fun rows() = main.findViewById<RecyclerView>(R.id.recycler_view).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }
        fun title(row: View) = row.findViewById<TextView>(R.id.title).text.toString()
        fun color(row: View) = (row.background as ColorDrawable).color

        assertEquals(listOf(contribution.title, song.title, news.title), rows().map(::title))
        assertEquals(song.interpreter, rows()[1].findViewById<TextView>(R.id.interpret).text.toString())
        // The contribution row hides the interpreter field.
        assertEquals(View.GONE, rows()[0].findViewById<TextView>(R.id.interpret).visibility)
        // Row backgrounds are plain ColorDrawables coloured by item type.
        assertEquals(listOf(R.color.colorAccent, R.color.colorPrimaryLight, R.color.itemNews).map { ContextCompat.getColor(main, it) },
            rows().map(::color))

        // Share: all favourites as "interpreter - title" lines
        shadowOf(main).clickMenuItem(R.id.action_favorites)
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        // One line per favourite in list order, the interpreter prefixed only for music, and an
        // extra blank line at the end.
        assertEquals("${contribution.title}\n${song.interpreter} - ${song.title}\n${news.title}\n\n", share.getStringExtra(Intent.EXTRA_TEXT))

        // A music item shows the favourites popup; other items do not
        rows()[0].performClick()
        idle(100)
        // No dialog has been shown in this test yet, so null means the contribution row showed
        // none.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        rows()[1].performClick()
        idle(100)
        assertEquals(main.getString(R.string.music_favorites_popup_text),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        ShadowAlertDialog.getLatestAlertDialog().dismiss()

        // Delete removes the one row and the saved song
        rows()[1].findViewById<View>(R.id.delete_button).performClick()
        idle(500)
        assertEquals(listOf(contribution.title, news.title), rows().map(::title))
        // The repository keeps oldest-first order and lost only the song.
        assertEquals(listOf(contribution.id, news.id), favorites.getFavorites().map { it.id })
    }
}
