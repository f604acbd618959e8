/*
 * Shows the song now playing and lets the user vote, share it as text or mark it as a favorite.
 * The song comes from the navigation arguments in onViewCreated. Each click handler reads it when
 * clicked, so handlers see the parsed song even though they are attached first. Favorite state
 * lives in the injected FavoritesRepository and shows only through the favorite button's drawable.
 */
package at.orf.android.player

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import at.orf.android.R
import at.orf.android.favorites.model.FavoriteSong
import at.orf.android.favorites.repository.FavoritesRepository
import at.orf.android.models.CurrentSong
import at.orf.android.ondemand.model.ItemType

import com.bumptech.glide.Glide

import org.koin.android.ext.android.inject

class InfoFragment : Fragment() {

    /**
     * Koin resolves this lazily on first access.
     */
    private val favoritesRepository by inject<FavoritesRepository>()

    var currentSong: CurrentSong? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initClickListener()
        // Without arguments, currentSong keeps any value set on the property beforehand, and
        // setData uses that value.
        arguments?.let {
            currentSong = InfoFragmentArgs.fromBundle(it).currentSong
        }
        setData()
    }

    private fun initClickListener() {
        // Voting only swaps in the filled icon. Nothing is stored, and a second tap leaves it
        // filled.
        requireView().findViewById<Button>(R.id.vote_up).setOnClickListener {
            requireView().findViewById<Button>(R.id.vote_up)
                .setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_thumbs_up_filled_3x, 0, 0, 0)
        }
        requireView().findViewById<Button>(R.id.vote_down).setOnClickListener {
            requireView().findViewById<Button>(R.id.vote_down)
                .setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_thumbs_down_filled_3x, 0, 0, 0)
        }
        requireView().findViewById<Button>(R.id.share).setOnClickListener {
            // Shares "interpreter - title" as plain text through a system chooser whose title is
            // the share string.
            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "text/plain"
                putExtra(
                    Intent.EXTRA_TEXT,
                    "${currentSong?.interpreter} - ${currentSong?.title}"
                )
            }
            val shareIntent = Intent.createChooser(sendIntent, getString(R.string.info_button_share))
            startActivity(shareIntent)
        }
        requireView().findViewById<Button>(R.id.favorite).setOnClickListener {
            // The Boolean from addFavorite picks the icon, so the button shows whatever state the
            // repository reports after the call. Nothing happens when the song has no item.
            currentSong?.item?.let {item ->
                toggleFavorite(favoritesRepository.addFavorite(FavoriteSong(item.id, item)))
            }
        }
    }

    private fun toggleFavorite(on: Boolean) {
        if(on) {
            requireView().findViewById<Button>(R.id.favorite)
                .setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_filled_3x, 0, 0, 0)
        } else {
            requireView().findViewById<Button>(R.id.favorite)
                .setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_3x, 0, 0, 0)
        }
    }

    private fun setData() {
        // Views are filled only for music items. For any other type, or no song, the layout keeps
        // its inflated defaults.
        if (currentSong?.item?.type == ItemType.MUSIC.id) {
            if (currentSong?.interpreter.isNullOrEmpty()) {
                requireView().findViewById<TextView>(R.id.interpret).visibility = View.GONE
            } else {
                requireView().findViewById<TextView>(R.id.interpret).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.interpret).text = currentSong?.interpreter
            }
            requireView().findViewById<TextView>(R.id.title).text = currentSong?.title
            // The logo shows while the cover image loads.
            Glide.with(this)
                .load(currentSong?.itemImageUrl)
                .centerCrop()
                .placeholder(R.drawable.logo)
                .into(requireView().findViewById<ImageView>(R.id.cover))
            // Restores the favorite icon from stored state each time the view is built.
            currentSong?.item?.let {
                toggleFavorite(favoritesRepository.hasFavoriteWithId(it.id))
            }
        }
    }


}
