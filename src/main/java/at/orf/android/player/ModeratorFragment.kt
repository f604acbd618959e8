/*
 * Shows the moderator panel of the player. It inflates a fixed layout and gets the shared
 * PlayerViewModel through Koin once the view exists. It then reacts to every currentSong update by
 * writing three views: the broadcast title (hidden when empty), the moderator name, and a
 * cross-faded, center-cropped moderator image loaded with Glide. The view model must be assigned
 * in onViewCreated before observeCurrentSong runs, because the observer reads it.
 */
package at.orf.android.player

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import at.orf.android.R
import at.orf.android.models.CurrentSong
import at.orf.android.service.media.KEY_BUNDLE_CURRENT_SONG

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory

import org.koin.androidx.viewmodel.ext.android.getViewModel

import timber.log.Timber

class ModeratorFragment : Fragment() {

    /**
     * Assigned in onViewCreated; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var viewModel: PlayerViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_moderator, container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = getViewModel()
        observeCurrentSong()
        Timber.d("PlayerFragment CurrentBroadcast: ${viewModel.nowPlaying.value?.getString(
                KEY_BUNDLE_CURRENT_SONG
        )}")
    }

    /**
     * Observing with viewLifecycleOwner stops delivery once the view is destroyed, so
     * requireView() inside the callback only runs while a view exists.
     */
    private fun observeCurrentSong() {
        // Stream metadata
        viewModel.currentSong.observe(
            viewLifecycleOwner,
            Observer<CurrentSong?> { song: CurrentSong? ->
                val currentBroadcast = song?.broadcast
                // show the broadcast title only if it is not empty
                if (currentBroadcast?.title.isNullOrEmpty().not()) {
                    // A null song or broadcast, or a blank title, takes the else branch and
                    // collapses the title with GONE so it takes no layout space.
                    requireView().findViewById<TextView>(R.id.broadcast_title).text =
                        currentBroadcast?.title
                    requireView().findViewById<TextView>(R.id.broadcast_title).visibility = View.VISIBLE
                } else {
                    requireView().findViewById<TextView>(R.id.broadcast_title).visibility = View.GONE
                }
                // Unlike the title, the moderator text is set every time, so a null broadcast
                // clears it to empty text.
                requireView().findViewById<TextView>(R.id.broadcast_moderator).text =
                    currentBroadcast?.moderator
                // Glide is scoped to this fragment; setCrossFadeEnabled(true) fades the old
                // picture out while the new one fades in, instead of drawing the new one over it.
                Glide.with(this)
                    .load(song?.moderatorImageUrl).centerCrop()
                    .transition(
                        DrawableTransitionOptions
                            .withCrossFade(
                                DrawableCrossFadeFactory.Builder()
                                    .setCrossFadeEnabled(true)
                                    .build()
                            )
                    ).into(requireView().findViewById<ImageView>(R.id.moderator_image))
            })
    }
}
