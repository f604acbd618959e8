/*
 * Loads the video news list for an area as LiveData that emits loading, then success with the list
 * or the caught error.
 */
package at.orf.android.videonews.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import at.orf.android.api.RabApi
import at.orf.android.api.Resource
import at.orf.android.videonews.models.VideoNews

class VideoNewsRepository(private val rabApi: RabApi) {

    /**
     * Each call builds a new LiveData, and its block runs once it is observed.
     */
    fun getVideoNews(area: String?): LiveData<Resource<List<VideoNews>>> {
        return liveData {
            try {
                emit(Resource.loading())
                val response = rabApi.getVideoNews(area)
                emit(Resource.success(response))
            } catch (error: Exception) {
                emit(Resource.error(error))
            }
        }
    }
}
