/*
 * Wraps the live radio info request in a LiveData that emits loading, then success with the
 * response, or error with any exception thrown.
 */
package at.orf.android.player.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData

import at.orf.android.api.RabApi
import at.orf.android.api.Resource
import at.orf.android.models.LiveRadioInfo

class LiveRadioRepository(private val rabApi: RabApi) {

    fun getLiveRadioInfo(): LiveData<Resource<LiveRadioInfo>> = liveData {
        try {
            emit(Resource.loading())
            val response = rabApi.getLiveRadioInfo()
            emit(Resource.success(response))
        } catch (e: Exception) {
            emit(Resource.error(e))
        }
    }

}
