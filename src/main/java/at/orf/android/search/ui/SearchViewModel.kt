/*
 * Exposes search results that follow the current query: each value set by search or resetSearch is
 * passed to the repository.
 */
package at.orf.android.search.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import at.orf.android.api.Resource
import at.orf.android.search.models.SearchResponse
import at.orf.android.search.repository.SearchRepository

class SearchViewModel(private val searchRepository: SearchRepository) : ViewModel() {

    val searchQuery: MutableLiveData<String> = MutableLiveData()
    /**
     * switchMap drops the previous query's LiveData, so observers see only the latest query; the
     * empty reset query still reaches the repository.
     */
    val searchResult: LiveData<Resource<SearchResponse>> = Transformations.switchMap(searchQuery) { query ->
        searchRepository.search(query)
    }

    fun search(query: String) {
        searchQuery.value = query
    }

    fun resetSearch() {
        searchQuery.value = ""
    }
}
