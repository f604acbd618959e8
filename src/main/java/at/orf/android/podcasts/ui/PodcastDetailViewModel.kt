/*
 * Loads a podcast's detail through PodcastRepository whenever a feed URL is set. It also keeps the
 * playing and paused flags of the episodes in step with the repository's current episode. The
 * methods below change Episode objects inside the current podcastDetail value in place and post no
 * new value.
 */
package at.orf.android.podcasts.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import at.orf.android.api.Resource
import at.orf.android.podcasts.models.Episode
import at.orf.android.podcasts.models.PodcastDetail
import at.orf.android.podcasts.repository.PodcastRepository

class PodcastDetailViewModel(
    private val podcastRepository: PodcastRepository
) : ViewModel() {

    private val feedUrl = MutableLiveData<String>()

    /**
     * switchMap drops the previous feed's source and follows the repository's LiveData for each
     * new URL.
     */
    val podcastDetail: LiveData<Resource<PodcastDetail>> = Transformations.switchMap(feedUrl) {
        podcastRepository.getPodcastDetail(it)
    }

    fun refreshPodcasts(xmlFeedUrl: String) {
        feedUrl.value = xmlFeedUrl
    }

    fun setPlayingEpisode(title: String?) {
        podcastDetail.value?.data?.episodes?.forEach {
            it.isPlaying = it.title == title
        }
    }

    fun toggleEpisodePause(paused: Boolean) {
        podcastDetail.value?.data?.episodes?.forEach {
            if (it.isPlaying) {
                it.isPaused = paused
            }
        }
    }

    fun setCurrentEpisode(isPlaying: Boolean, isPodcastMode: Boolean) {
        podcastDetail.value?.data?.episodes?.forEach { episode ->
            if (episode.title == podcastRepository.currentEpisode.value?.title) {
                episode.isPlaying = true
                // For example, isPlaying true with isPodcastMode false marks the episode paused.
                // Only when both are true is it left unpaused.
                episode.isPaused = !(isPlaying && isPodcastMode)
            }
        }
    }

    fun checkAndSetCurrentEpisode(episode: Episode): Long {
        // A matching title returns the stored position to resume from, or 0 if there is none. A
        // different title becomes the current episode and starts at 0.
        return if (episode.title == podcastRepository.currentEpisode.value?.title) {
            podcastRepository.currentEpisode.value?.currentPosition ?: 0
        } else {
            podcastRepository.setCurrentEpisode(episode)
            0
        }
    }
}
