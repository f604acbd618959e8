/*
 * Fetches featured highlights from the radio API as LiveData, emitting loading and then success or
 * error.
 */
package at.orf.android.ondemand.repository

import androidx.lifecycle.liveData
import at.orf.android.api.RadioApi
import at.orf.android.api.Resource
import at.orf.android.ondemand.models.Highlight

class HighlightRepository(private val radioApi: RadioApi) {
    fun getHighlights() = liveData<Resource<List<Highlight>>> {
        try {
            emit(Resource.loading())
            emit(Resource.success(radioApi.getFeatured()))
        } catch (exception: Exception) {
            emit(Resource.error(exception))
        }
    }
}
