/*
 * Declares Retrofit suspend endpoints for featured highlights, search, the per-day broadcast
 * lists, a single broadcast's details and what is live now.
 */
package at.orf.android.api

import at.orf.android.ondemand.model.Broadcast
import at.orf.android.ondemand.models.Highlight
import at.orf.android.search.models.SearchResponse
import at.orf.android.sevendays.models.BroadcastDay
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface RadioApi {

    @GET("highlights")
    suspend fun getFeatured(): List<Highlight>


    @GET("search")
    suspend fun getSearch(@Query("q") query: String): SearchResponse

    @GET("broadcasts")
    suspend fun getBroadcasts(): List<BroadcastDay>

    /**
     * broadcastDay fills a path segment, so it must be non-null. Retrofit rejects a null path
     * value.
     */
    @GET("broadcast/{programKey}/{broadcastDay}")
    suspend fun getBroadcastDetails(@Path("programKey") programKey: String, @Path("broadcastDay") broadcastDay: Int?): Response<Broadcast>

    @GET("live")
    suspend fun getLive(): Response<List<Broadcast>>
}
