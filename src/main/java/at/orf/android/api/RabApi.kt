/*
 * Declares Retrofit suspend endpoints for video news, traffic info, podcasts, live radio info and
 * the Android app config.
 */
package at.orf.android.api

import at.orf.android.models.Config
import at.orf.android.models.LiveRadioInfo
import at.orf.android.podcasts.models.Podcast
import at.orf.android.podcasts.models.PodcastDetail
import at.orf.android.traffic.models.TrafficInfo
import at.orf.android.videonews.models.VideoNews
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface RabApi {
    @GET("videonews")
    suspend fun getVideoNews(@Query("area") area: String?): List<VideoNews>

    @GET("trafficInfo")
    suspend fun getTrafficInfo(): TrafficInfo

    @GET("getpodcasts")
    suspend fun getPodcasts(): List<Podcast>

    /**
     * Uses the same path as getPodcasts but parses a PodcastDetail. A null nextPage drops feedUrl
     * and makes the request identical to getPodcasts.
     */
    @GET("getpodcasts")
    suspend fun getPodcastDetail(@Query("feedUrl") nextPage: String?): PodcastDetail

    @GET("liveRadioInfo")
    suspend fun getLiveRadioInfo(): LiveRadioInfo

    /**
     * Wrapped in Response so callers can check the status before using the config.
     */
    @GET("config?platform=android")
    suspend fun getConfig(): Response<Config>
}
