/*
 * Holds the traffic list for the UI and reloads it on demand, with switchMap fetching a fresh
 * LiveData from the repository for each trigger value.
 */
package at.orf.android.traffic.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import at.orf.android.api.Resource
import at.orf.android.traffic.models.TrafficItem
import at.orf.android.traffic.repository.TrafficRepository

class TrafficViewModel(private val trafficRepository: TrafficRepository) : ViewModel() {
    /**
     * Because the trigger starts with a value set, the first load runs as soon as trafficItems is
     * observed.
     */
    private val refreshTrigger = MutableLiveData<Unit>().apply { value = null }

    // Each trigger emission starts a new load from the repository
    val trafficItems: LiveData<Resource<List<TrafficItem>>> = Transformations.switchMap(refreshTrigger) {
        trafficRepository.getTrafficItems()
    }

    fun refresh() {
        refreshTrigger.value = null
    }
}
