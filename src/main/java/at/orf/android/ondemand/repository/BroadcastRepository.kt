/*
 * Loads broadcast days from the radio API as LiveData that emits loading first, then success or
 * error.
 */
package at.orf.android.ondemand.repository

import androidx.lifecycle.liveData
import at.orf.android.api.RadioApi
import at.orf.android.api.Resource
import at.orf.android.sevendays.models.BroadcastDay

class BroadcastRepository(private val radioApi: RadioApi) {
    fun getBroadcasts() = liveData<Resource<List<BroadcastDay>>> {
        try {
            emit(Resource.loading())
            // Reverses the API's order before emitting, so the last day it returns comes first.
            emit(Resource.success(radioApi.getBroadcasts().reversed()))
        } catch (exception: Exception) {
            emit(Resource.error(exception))
        }
    }
}
