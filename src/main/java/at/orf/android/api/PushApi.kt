/*
 * Declares the Retrofit suspend endpoints for push notifications: registering and updating a
 * device token, reading recently received messages, and listing, subscribing to and unsubscribing
 * from topics. Every call except registerToken addresses the device by a tokenIdentifier query
 * value, and updateToken sends it together with the new token.
 */
package at.orf.android.api

import at.orf.android.push.models.PushMessage
import at.orf.android.push.models.PushTopic
import at.orf.android.push.models.TokenIdentifier
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface PushApi {
    /**
     * The fixed plattform=1 stays in the URL and Retrofit appends applicationName and token after
     * it. The Response wrapper lets callers read the HTTP status instead of getting an exception
     * on non-2xx replies.
     */
    @GET("api/token/registerToken?plattform=1")
    suspend fun registerToken(
        @Query("applicationName") applicationName: String,
        @Query("token") token: String
    ): Response<TokenIdentifier>

    /**
     * Sends only query parameters and no body, and has no Response wrapper, so a non-2xx reply
     * throws.
     */
    @POST("api/token/updateToken")
    suspend fun updateToken(
        @Query("tokenIdentifier") tokenIdentifier: String,
        @Query("token") token: String
    )

    @GET("api/token/getLastReceivedNotifications")
    suspend fun getLastPushMessages(
        @Query("tokenIdentifier") tokenIdentifier: String
    ): List<PushMessage>

    @GET("api/topic/GetTopicsForApplication")
    suspend fun getTopics(
        @Query("applicationName") applicationName: String,
        @Query("tokenIdentifier") tokenIdentifier: String
    ): List<PushTopic>

    /**
     * The Kotlin parameter topicId is sent as topicIdOrKey.
     */
    @POST("api/token/subscribeTopic")
    suspend fun subscribeTopic(
        @Query("tokenIdentifier") tokenIdentifier: String,
        @Query("topicIdOrKey") topicId: String
    )

    @POST("api/token/unsubscribeTopic")
    suspend fun unsubscribeTopic(
        @Query("tokenIdentifier") tokenIdentifier: String,
        @Query("topicIdOrKey") topicId: String
    )
}
