/*
 * Exposes the repository's last push messages as LiveData; each write to the trigger makes
 * switchMap query the repository again and follow only the newest result, dropping the older
 * source.
 */
package at.orf.android.push.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import at.orf.android.api.Resource
import at.orf.android.push.models.PushMessage
import at.orf.android.push.repositories.PushRepository

class LastPushTopicsViewModel(
    private val pushRepository: PushRepository
) : ViewModel() {
    private val refreshTrigger = MutableLiveData<Unit?>()

    init {
        // Seeds the trigger so the first observer gets a load without anyone calling refresh().
        refreshTrigger.value = null
    }

    fun refresh() {
        refreshTrigger.value = null
    }

    val getLastPushMessages: LiveData<Resource<List<PushMessage>>> =
        Transformations.switchMap(refreshTrigger) { pushRepository.getLastPushMessages() }
}
