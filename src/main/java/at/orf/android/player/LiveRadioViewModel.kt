/*
 * Polls live radio info once a minute while the timer runs. It feeds a switchMap over a trigger,
 * so each tick queries the repository again.
 */
package at.orf.android.player

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import at.orf.android.api.Resource
import at.orf.android.models.LiveRadioInfo
import at.orf.android.player.repository.LiveRadioRepository

import java.util.Timer

import kotlin.concurrent.timer

import timber.log.Timber

private const val TIMER_THREAD = "TIMER_LIVE_RADIO_INFO"

class LiveRadioViewModel(
    private val liveRadioRepository: LiveRadioRepository
) : ViewModel() {

    private val refreshTrigger = MutableLiveData<Unit>().apply { value = null }
    val liveRadioInfo: LiveData<Resource<LiveRadioInfo>> = Transformations.switchMap(refreshTrigger) {
        liveRadioRepository.getLiveRadioInfo()
    }

    private var timer: Timer? = null

    fun startTimer() {
        if (timer == null) {
            // Runs on a daemon thread. Kotlin's timer has no initial delay, so the first refresh
            // runs at once. The null check stops repeated calls from creating a second timer.
            timer = timer(TIMER_THREAD, true,  period = 60_000) {
                refresh()
            }
        }
    }

    fun cancelTimer() {
        timer?.cancel()
        timer = null
    }

    override fun onCleared() {
        super.onCleared()
        cancelTimer()
    }

    fun refresh() {
        Timber.d("Do Live Call ViewModel")
        // Uses postValue because the timer thread is not the main thread.
        refreshTrigger.postValue(null)
    }
}
