/*
 * Keeps the selected area as a trigger and maps each new value to a fresh repository load,
 * exposing the latest load's resource stream.
 */
package at.orf.android.videonews.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import at.orf.android.api.Resource
import at.orf.android.videonews.models.VideoNews
import at.orf.android.videonews.repository.VideoNewsRepository

class VideoNewsViewModel(private val videoNewsRepository: VideoNewsRepository) : ViewModel() {

    /**
     * The initial null value makes the first observer start a load with a null area.
     */
    val videoNewsRefreshTrigger = MutableLiveData<String>().apply { value = null }

    fun refreshVideoNews(area: String?) {
        videoNewsRefreshTrigger.postValue(area)
    }

    val videoNews: LiveData<Resource<List<VideoNews>>> = Transformations.switchMap(videoNewsRefreshTrigger) {
        videoNewsRepository.getVideoNews(it)
    }
}
