/*
 * Exposes the podcast list as LiveData that loads again from the repository each time the refresh
 * trigger is set.
 */
package at.orf.android.podcasts.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import at.orf.android.api.Resource
import at.orf.android.podcasts.models.Podcast
import at.orf.android.podcasts.repository.PodcastRepository

class PodcastsViewModel(podcastRepository: PodcastRepository) : ViewModel() {

    /**
     * A value is set at creation so podcasts loads on first observation.
     */
    private val podcastRefreshTrigger = MutableLiveData<Unit>().apply { value = null }

    val podcasts: LiveData<Resource<List<Podcast>>> = Transformations.switchMap(podcastRefreshTrigger) {
        podcastRepository.getPodcasts()
    }

    fun refreshPodcasts() {
        // Setting the value, even to null again, re-runs switchMap, which drops the previous
        // repository LiveData and follows a new getPodcasts() result.
        podcastRefreshTrigger.value = null
    }

}
