/*
 * Thin view model that forwards alarm edits from the UI to AlarmSettingsRepository and exposes the
 * repository's setting LiveData for observation; it keeps no state of its own.
 */
package at.orf.android.alarm.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import at.orf.android.alarm.models.AlarmModel
import at.orf.android.alarm.repository.AlarmSettingsRepository

class AlarmViewModel(private val alarmSettingsRepository: AlarmSettingsRepository) : ViewModel() {

    /**
     * This is the repository's own LiveData object, passed through without a copy or
     * transformation.
     */
    val setting: LiveData<AlarmModel> = alarmSettingsRepository.setting

    fun enableAlarmTimer(enabled: Boolean) {
        alarmSettingsRepository.enableAlarm(enabled)
    }

    fun setAlarmTime(hourOfDay: Int, minute: Int) {
        alarmSettingsRepository.setAlarmTime(hourOfDay, minute)
    }

    fun setRepeatingDay(dayNumber: Int, isDaySelected: Boolean) {
        alarmSettingsRepository.setRepeatingDay(dayNumber, isDaySelected)
    }
}
