/*
 * Computes when an alarm should next ring from a time of day and seven per-day repeat flags
 * indexed 0 (Monday) to 6 (Sunday), as getCurrentDay counts. getNextAlarmDate picks today or
 * tomorrow for a one-off alarm and otherwise walks the enabled days starting at today; only hour
 * and minute of alarmTime count.
 */
package at.orf.android.alarm.models

import org.joda.time.DateTime

class AlarmModel(
    var alarmTime: DateTime = DateTime.now().withTime(9, 0, 0, 0),
    var isEnabled: Boolean = false,
    val repeatingDays: MutableList<AlarmDayModel> = mutableListOf(
        AlarmDayModel(0, false),
        AlarmDayModel(1, false),
        AlarmDayModel(2, false),
        AlarmDayModel(3, false),
        AlarmDayModel(4, false),
        AlarmDayModel(5, false),
        AlarmDayModel(6, false)
    )
) {
    fun isRepeating(): Boolean = repeatingDays.any { it.enabled }

    fun getNextAlarmDate(): DateTime {
        return if (!isRepeating()) {
            // A one-off alarm whose time has passed today moves to the same time tomorrow.
            if (getTodayAlarmDate().isBeforeNow) getTomorrowAlarmDate() else getTodayAlarmDate()
        } else {
            // If the first enabled day is today but its time has passed, the search restarts from
            // tomorrow.
            if (getNextAlarmOfWeekDate().isAfterNow) getNextAlarmOfWeekDate() else getAfterNextAlarmOfWeekDate()
        }
    }

    private fun getTodayAlarmDate(): DateTime {
        return DateTime.now().withTime(
            alarmTime.hourOfDay,
            alarmTime.minuteOfHour,
            0, 0
        )
    }

    private fun getTomorrowAlarmDate(): DateTime {
        return DateTime.now().plusDays(1).withTime(
            alarmTime.hourOfDay,
            alarmTime.minuteOfHour,
            0, 0
        )
    }

    private fun getNextAlarmOfWeekDate(): DateTime {
        // Example: on Wednesday (current day 2) the sorted order is 2,3,4,5,6,0,1, so Monday (0)
        // sits at index 5, five days ahead.
        var daysToNextEnabledDay = 0
        // Days from today onwards come first, so the index equals the day offset
        repeatingDays
            .sortedWith(Comparator { o1, o2 ->
                compareValues(o2.day >= getCurrentDay(), o1.day >= getCurrentDay())
            }).forEach { day ->
                if (day.enabled) {
                    return DateTime.now().plusDays(daysToNextEnabledDay).withTime(
                        alarmTime.hourOfDay,
                        alarmTime.minuteOfHour,
                        0, 0
                    )
                } else {
                    daysToNextEnabledDay++
                }
            }

        return DateTime.now()
    }

    private fun getAfterNextAlarmOfWeekDate(): DateTime {
        // Counting starts at 1 with strictly later days first, so tomorrow is offset 1 and today
        // comes last at offset 7, a week ahead.
        var daysToNextEnabledDay = 1
        repeatingDays
            .sortedWith(Comparator { o1, o2 ->
                compareValues(o2.day > getCurrentDay(), o1.day > getCurrentDay())
            }).forEach { day ->
                if (day.enabled) {
                    return DateTime.now().plusDays(daysToNextEnabledDay).withTime(
                        alarmTime.hourOfDay,
                        alarmTime.minuteOfHour,
                        0, 0
                    )
                } else {
                    daysToNextEnabledDay++
                }
            }

        return DateTime.now()
    }

    private fun getCurrentDay(): Int {
        return DateTime.now().dayOfWeek().get() - 1
    }
}
