/*
 * Stores a sleep timer setting as a JSON string in SharedPreferences and mirrors every saved value
 * into a LiveData. Each mutator reads the stored model again, changes one field, writes it back
 * with a synchronous commit and posts the result. Observers therefore see the state that was just
 * written.
 */
package at.orf.android.sleeptimer

import android.content.SharedPreferences
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import org.joda.time.DateTime

private const val SLEEP_TIMER_STORE = "SLEEP_TIMER_STORE"

class SleepTimerRepository(
    val gson: Gson,
    val sharedPreferences: SharedPreferences
) {

    /**
     * Fed only through postValue, so observers receive values on the main thread. The first value
     * is the stored model, posted at construction.
     */
    val setting: MutableLiveData<SleepTimerModel> = MutableLiveData()

    init {
        // Emit last value on start
        setting.postValue(getSettingModel())
    }

    fun getSettingModel(): SleepTimerModel {
        val data = sharedPreferences.getString(SLEEP_TIMER_STORE, "")
        // With nothing stored, the default string is parsed. When Gson yields null, the line below
        // returns a default SleepTimerModel instead.
        val setting = gson.fromJson(data, SleepTimerModel::class.java)
        return setting ?: SleepTimerModel()
    }

    fun enableSleepTimer(enabled: Boolean) {
        getSettingModel().apply {
            this.isEnabled = enabled
            saveSettings(this)
        }
    }

    fun selectedOption(option: Int) {
        getSettingModel().apply {
            this.selectedOption = option
            saveSettings(this)
        }
    }

    fun setNewSleepTime() {
        getSettingModel().apply {
            // The option is read from storage a second time. Nothing writes between the two reads,
            // so it matches this.selectedOption.
            this.sleepTimerTime = getNewSleepTimerTime(getSettingModel().selectedOption)
            saveSettings(this)
        }
    }

    /**
     * Adds the chosen duration to the current time; for example, MIN_30 at 10:00 gives 10:30. An
     * option matching none of the four constants falls back to 15 minutes.
     */
    private fun getNewSleepTimerTime(selectedOption: Int): DateTime {
        return when (selectedOption) {
            MIN_15 -> DateTime.now().plusMinutes(15)
            MIN_30 -> DateTime.now().plusMinutes(30)
            MIN_45 -> DateTime.now().plusMinutes(45)
            MIN_60 -> DateTime.now().plusMinutes(60)
            else -> DateTime.now().plusMinutes(15)
        }
    }

    private fun saveSettings(sleepTimerModel: SleepTimerModel) {
        // commit writes synchronously before the post, so a getSettingModel call right afterwards
        // already reads the new JSON.
        sharedPreferences.edit()
            .putString(SLEEP_TIMER_STORE, gson.toJson(sleepTimerModel).toString())
            .commit()
        setting.postValue(sleepTimerModel)
    }

    fun storeHasData(): Boolean {
        // Returns true once any model has been saved under the key.
        return sharedPreferences.getString(SLEEP_TIMER_STORE, "") != ""
    }
}
