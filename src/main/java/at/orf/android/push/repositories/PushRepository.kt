/*
 * Wraps the push-service API for one application name and keeps the server-issued token identifier
 * in TokenIdentifierRepository. registerToken saves that identifier, and every other call reads it
 * back, so registration must have succeeded first. Reads and subscription changes run inside
 * liveData builders that emit a loading state, then a success or error state, so observers see
 * progress and never handle exceptions.
 */
package at.orf.android.push.repositories

import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData

import at.orf.android.api.PushApi
import at.orf.android.api.Resource
import at.orf.android.push.models.PushMessage
import at.orf.android.push.models.PushSubscribeNetworkState
import at.orf.android.push.models.PushTopic

import timber.log.Timber

class PushRepository(
    private val pushApplicationName: String,
    private val pushApi: PushApi,
    private val tokenIdentifierRepository: TokenIdentifierRepository,
) {
    /**
     * An identifier is saved only when the response is 2xx and both the body and its
     * tokenIdentifier are non-null. A success missing either is skipped without a log line, and
     * any earlier identifier stays in place.
     */
    suspend fun registerToken(token: String) {
        val response = pushApi.registerToken(pushApplicationName, token)
        if (response.isSuccessful) {
            response.body()?.let {
                it.tokenIdentifier?.let { tokenIdentifier ->
                    tokenIdentifierRepository.saveTokenIdentifier(tokenIdentifier)
                    Timber.d("Token Identifier: $tokenIdentifier")
                }
            }
        } else {
            Timber.d("Token Identifier failed, because not 2xx response code")
        }
    }

    /**
     * Unlike the other calls, this passes no application name and returns the pushApi result
     * directly, so callers must handle failures themselves.
     */
    suspend fun updateToken(token: String) =
            pushApi.updateToken(tokenIdentifierRepository.getTokenIdentifier(), token)

    /**
     * The block runs once the LiveData gains an active observer. An exception after loading is
     * emitted becomes an error resource.
     */
    fun getTopics(): LiveData<Resource<List<PushTopic>>> = liveData {
        try {
            emit(Resource.loading())
            val topics = pushApi.getTopics(pushApplicationName, tokenIdentifierRepository.getTokenIdentifier())
            emit(Resource.success(topics))
        } catch (e: Exception) {
            emit(Resource.error<List<PushTopic>>(e))
        }
    }

    fun getLastPushMessages(): LiveData<Resource<List<PushMessage>>> = liveData {
        try {
            emit(Resource.loading())
            val messages = pushApi.getLastPushMessages(tokenIdentifierRepository.getTokenIdentifier())
            emit(Resource.success(messages))
        } catch (e: Exception) {
            emit(Resource.error<List<PushMessage>>(e))
        }

    }

    /**
     * Every emitted state carries topicId so observers can tell which topic changed. The API
     * response itself is discarded.
     */
    fun subscribeTopic(topicId: String) = liveData<PushSubscribeNetworkState<String>> {
        try {
            emit(PushSubscribeNetworkState.loading(topicId))
            pushApi.subscribeTopic(tokenIdentifierRepository.getTokenIdentifier(), topicId)
            emit(PushSubscribeNetworkState.success(topicId))
        } catch (e: Exception) {
            emit(PushSubscribeNetworkState.error(topicId, e))
        }
    }

    fun unsubscribeTopic(topicId: String) = liveData<PushSubscribeNetworkState<String>> {
        try {
            emit(PushSubscribeNetworkState.loading(topicId))
            pushApi.unsubscribeTopic(tokenIdentifierRepository.getTokenIdentifier(), topicId)
            emit(PushSubscribeNetworkState.success(topicId))
        } catch (e: Exception) {
            emit(PushSubscribeNetworkState.error(topicId, e))
        }
    }

}
