/*
 * Wraps one traffic-info API call in a LiveData that emits a loading state, then either success
 * with the fetched items or an error.
 */
package at.orf.android.traffic.repository

import androidx.lifecycle.liveData
import at.orf.android.api.RabApi
import at.orf.android.api.Resource
import at.orf.android.traffic.models.TrafficItem

class TrafficRepository(private val rabApi: RabApi) {
    fun getTrafficItems() = liveData<Resource<List<TrafficItem>>> {
        try {
            emit(Resource.loading())
            val trafficInfo = rabApi.getTrafficInfo()
            emit(Resource.success(trafficInfo.trafficItems))
        } catch (e: Exception) {
            // Any exception thrown in the try block becomes a single error emission instead of
            // reaching the observer.
            emit(Resource.error(e))
        }
    }
}
