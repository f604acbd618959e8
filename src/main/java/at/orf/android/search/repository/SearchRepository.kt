/*
 * Runs a search query through the radio API inside a liveData coroutine builder, emitting a
 * loading state first, then the response as success, or any exception thrown during the call as an
 * error.
 */
package at.orf.android.search.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import at.orf.android.api.RadioApi
import at.orf.android.api.Resource
import at.orf.android.search.models.SearchResponse

private const val PODCAST_EPISODE_STORE = "PODCAST_EPISODE_STORE"

class SearchRepository(private val radioApi: RadioApi) {

    fun search(query: String): LiveData<Resource<SearchResponse>> = liveData {
        try {
            emit(Resource.loading())
            val search: SearchResponse = radioApi.getSearch(query)
            emit(Resource.success(search))
        } catch (e: Exception) {
            emit(Resource.error(e))
        }
    }
}
