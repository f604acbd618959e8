/*
 * Wraps AlarmManager scheduling for the two broadcast kinds that AlarmReceiver handles. Each
 * instance builds two PendingIntents once, each targeting AlarmReceiver with ALARM_MANAGER_TYPE
 * set to its type. setAlarm and cancleAlarm pick one of these by type. Scheduling a type again
 * replaces its earlier alarm, because the same PendingIntent is reused.
 */
package at.orf.android.alarm.util

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import org.joda.time.DateTime

const val ALARM_MANAGER_TYPE = "ALARM_MANAGER_TYPE"
const val TYPE_ALARM = 672364
const val TYPE_SLEEP_TIMER = 672365

class SupportAlarmManager(val context: Context?) {

    private val alarmManager: AlarmManager? = context?.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val alarmIntent: PendingIntent
    private val sleepTimerIntent: PendingIntent

    init {
        // Request codes 0 and 1 keep the two PendingIntents distinct, since intents that differ
        // only in extras count as equal.
        this.alarmIntent = PendingIntent.getBroadcast(
            this.context,
            0,
            Intent(this.context, AlarmReceiver::class.java).let { intent ->
                intent.putExtra(ALARM_MANAGER_TYPE, TYPE_ALARM)
            },
            0
        )
        this.sleepTimerIntent = PendingIntent.getBroadcast(
            this.context,
            1,
            Intent(this.context, AlarmReceiver::class.java).let { intent ->
                intent.putExtra(ALARM_MANAGER_TYPE, TYPE_SLEEP_TIMER)
            },
            0
        )
    }

    fun setAlarm(dateTime: DateTime, type: Int) {
        // From Android M, setExactAndAllowWhileIdle lets the alarm fire during Doze, and older
        // versions use setExact; RTC_WAKEUP reads dateTime as wall-clock epoch millis.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            alarmManager?.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, dateTime.millis, getIntentByType(
                    type
                )
            )
        } else {
            alarmManager?.setExact(
                AlarmManager.RTC_WAKEUP, dateTime.millis, getIntentByType(
                    type
                )
            )
        }
    }

    fun cancleAlarm(type: Int) {
        alarmManager?.cancel(getIntentByType(type))
    }

    /**
     * Any type other than TYPE_ALARM maps to the sleep-timer intent.
     */
    private fun getIntentByType(type: Int): PendingIntent =
        if (type == TYPE_ALARM) alarmIntent else sleepTimerIntent
}
