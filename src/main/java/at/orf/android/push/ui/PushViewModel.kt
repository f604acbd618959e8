/*
 * Gives the UI access to push topics and subscription calls, passing each one on to
 * PushRepository. Topics come from a switchMap over a trigger, so each refresh gets a new LiveData
 * from the repository.
 */
package at.orf.android.push.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import at.orf.android.api.Resource
import at.orf.android.push.models.PushSubscribeNetworkState
import at.orf.android.push.models.PushTopic
import at.orf.android.push.repositories.PushRepository

class PushViewModel(private val pushRepository: PushRepository) : ViewModel() {

    /**
     * Starting with a set value, even null, lets switchMap load topics as soon as topics is
     * observed.
     */
    private val refreshTrigger = MutableLiveData<Unit>().apply { value = null }

    val topics: LiveData<Resource<List<PushTopic>>> = Transformations.switchMap(refreshTrigger) {
        pushRepository.getTopics()
    }

    fun subscribeTopic(topicId: String): LiveData<PushSubscribeNetworkState<String>> {
        return pushRepository.subscribeTopic(topicId)
    }

    fun unsubscribeTopic(topicId: String): LiveData<PushSubscribeNetworkState<String>> {
        return pushRepository.unsubscribeTopic(topicId)
    }

    fun refresh() {
        refreshTrigger.value = null
    }

}
