/*
 * Wraps the live broadcast request in a LiveData that emits loading first, then success carrying
 * the raw response, or error carrying any thrown exception.
 */
package at.orf.android.studio

import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import at.orf.android.api.RadioApi
import at.orf.android.api.Resource
import at.orf.android.ondemand.model.Broadcast
import retrofit2.Response

/**
 * Repository to load studio data.
 */
class StudioRepository(private val radioApi: RadioApi) {

    /**
     * Each returned LiveData makes its own request once observed.
     */
    fun getLive(): LiveData<Resource<Response<List<Broadcast>>>> = liveData {
        try {
            emit(Resource.loading())
            val res = radioApi.getLive()
            emit(Resource.success(res))
        } catch (e: Exception) {
            emit(Resource.error(e))
        }
    }

}
