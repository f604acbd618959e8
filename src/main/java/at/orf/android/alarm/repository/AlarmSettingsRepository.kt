/*
 * Stores one AlarmModel as JSON in SharedPreferences and mirrors it into the setting LiveData.
 * Every mutator reloads the stored model, changes one field, saves it and posts it to observers.
 */
package at.orf.android.alarm.repository

import android.content.SharedPreferences
import androidx.lifecycle.MutableLiveData
import at.orf.android.alarm.models.AlarmModel
import com.google.gson.Gson
import org.joda.time.DateTime

private const val ALARM_SETTINGS_STORE = "ALARM_SETTINGS_STORE"

class AlarmSettingsRepository(
    val gson: Gson,
    val sharedPreferences: SharedPreferences
) {
    val setting = MutableLiveData<AlarmModel>()

    init {
        setting.postValue(getSettingModel())
    }

    fun getSettingModel(): AlarmModel {
        val json = sharedPreferences.getString(ALARM_SETTINGS_STORE, "")
        // Falls back to a default AlarmModel when Gson yields null for the stored value.
        return gson.fromJson(json, AlarmModel::class.java) ?: AlarmModel()
    }

    fun enableAlarm(enabled: Boolean) {
        val settingModel = getSettingModel()
        settingModel.isEnabled = enabled
        saveSettings(settingModel)
    }

    fun setAlarmTime(hourOfDay: Int, minute: Int) {
        val settingModel = getSettingModel()
        // Example: setAlarmTime(7, 30) gives the current day at 07:30:00.000.
        settingModel.alarmTime = DateTime.now()
            .withTime(hourOfDay, minute, 0, 0)
        saveSettings(settingModel)
    }

    fun setRepeatingDay(dayNumber: Int, isDaySelected: Boolean) {
        val settingModel = getSettingModel()
        // The fragment passes 0 for Monday through 6 for Sunday as dayNumber.
        settingModel.repeatingDays[dayNumber]
            .enabled = isDaySelected
        saveSettings(settingModel)
    }

    private fun saveSettings(alarmModel: AlarmModel) {
        sharedPreferences.edit()
            .putString(ALARM_SETTINGS_STORE, gson.toJson(alarmModel).toString())
            .commit()

        setting.postValue(alarmModel)
    }

}
