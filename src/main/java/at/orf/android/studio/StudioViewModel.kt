/*
 * Re-runs the repository's live request whenever the refresh trigger fires and exposes only the
 * latest request's results.
 */
package at.orf.android.studio

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import at.orf.android.api.Resource
import at.orf.android.ondemand.model.Broadcast
import retrofit2.Response

class StudioViewModel(private val studioRepository: StudioRepository) : ViewModel() {

    // Track refresh triggers
    private val studioRefreshTrigger = MutableLiveData<Unit>().apply {
        // Setting a value up front makes switchMap load once as soon as liveBroadcasts is first
        // observed.
        value = null
    }

    // Live Broadcasts.
    val liveBroadcasts: LiveData<Resource<Response<List<Broadcast>>>> = Transformations.switchMap(studioRefreshTrigger) {
        studioRepository.getLive()
    }

    /**
     * Refreshes broadcast data.
     */
    fun refreshStudioLive() {
        // postValue lets the fragment's timer thread call this off the main thread.
        studioRefreshTrigger.postValue(null)
    }

}
