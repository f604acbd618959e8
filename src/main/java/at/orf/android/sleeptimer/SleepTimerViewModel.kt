/*
 * Exposes the repository's LiveData as read-only and forwards each setting change directly to the
 * repository, which handles persistence and emission.
 */
package at.orf.android.sleeptimer

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

class SleepTimerViewModel(
    private val sleepTimerRepository: SleepTimerRepository
) : ViewModel() {

    val setting: LiveData<SleepTimerModel> = sleepTimerRepository.setting

    fun enableSleepTimer(enabled: Boolean) = sleepTimerRepository.enableSleepTimer(enabled)

    fun selectedOption(option: Int) = sleepTimerRepository.selectedOption(option)

    fun setNewSleepTime() = sleepTimerRepository.setNewSleepTime()
}
