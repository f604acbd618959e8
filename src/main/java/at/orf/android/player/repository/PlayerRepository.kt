/*
 * Passes broadcast requests straight to RadioApi, returning the raw Retrofit responses.
 */
package at.orf.android.player.repository

import at.orf.android.api.RadioApi
import at.orf.android.ondemand.model.Broadcast

import retrofit2.Response

class PlayerRepository(private val radioApi: RadioApi) {

    suspend fun getLive(): Response<List<Broadcast>> {
        return radioApi.getLive()
    }

    suspend fun getBroadcastDetails(programKey: String?, broadcastDay: Int?) : Response<Broadcast> {
        // A null programKey throws before any request is made.
        return radioApi.getBroadcastDetails(programKey!!, broadcastDay)
    }

}
