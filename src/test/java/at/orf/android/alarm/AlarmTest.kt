/*
 * Checks the alarm clock end to end: the alarm screen and repositories schedule a single
 * RTC_WAKEUP alarm through AlarmManager, inspected with ShadowAlarmManager, and fire() delivers
 * its broadcast to AlarmReceiver, which must start live playback and either schedule the next
 * repeat or switch a one-off alarm off. A boot broadcast must reschedule an enabled alarm and
 * sleep timer, and the last two tests check the date arithmetic of AlarmModel.getNextAlarmDate
 * directly. Joda's clock is fixed per test, moved forward by fire() and restored after each test,
 * so every expected time is worked out from the fixed moment.
 */
package at.orf.android.alarm

import android.app.AlarmManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.navigation.findNavController
import at.orf.android.AppTest
import at.orf.android.MainActivity
import at.orf.android.R
import at.orf.android.alarm.models.AlarmModel
import at.orf.android.alarm.repository.AlarmSettingsRepository
import at.orf.android.alarm.ui.DayCheckbox
import at.orf.android.alarm.util.ALARM_MANAGER_TYPE
import at.orf.android.alarm.util.AlarmReceiver
import at.orf.android.alarm.util.TYPE_ALARM
import at.orf.android.alarm.util.TYPE_SLEEP_TIMER
import at.orf.android.host.Host
import at.orf.android.player.repository.ConfigRepository
import at.orf.android.service.common.MediaSessionConnection
import at.orf.android.service.media.PlayerMode
import at.orf.android.sleeptimer.SleepTimerRepository
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

class AlarmTest : AppTest() {

    // A Wednesday
    private val now = DateTime(2026, 3, 11, 10, 0)

    /**
     * A getter, so each use wraps the current AlarmManager service in its shadow afresh.
     */
    private val alarms: ShadowAlarmManager get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    @After
    fun resetClock() {
        // The fixed Joda clock is process-wide; without this, later tests in the same JVM would
        // still see the fixed or fired time.
        DateTimeUtils.setCurrentMillisSystem()
    }

    @Test
    fun alarmClockSetOnTheScreenIsScheduledAndPlaysLiveWhenItFires() {
        // Fixed before the screen opens, so its today and tomorrow texts are worked out from
        // Wednesday 10:00.
        DateTimeUtils.setCurrentMillisFixed(now.millis)
        val main = startMain()
        main.findViewById<BottomNavigationView>(R.id.bottom_nav_view).selectedItemId = R.id.more_dest
        idle()
        main.findNavController(R.id.my_nav_host_fragment).navigate(R.id.action_more_dest_to_alarmFragment)
        idle()
        val time = main.findViewById<TextView>(R.id.time)
        val info = main.findViewById<TextView>(R.id.alarm_info)
        val switch = main.findViewById<Switch>(R.id.alarm_switch)
        // 09:00 is the time shown before any is picked.
        assertEquals("09:00", time.text.toString())
        assertEquals(View.GONE, info.visibility)

        // The time picker sets the time; the switch enables it for tomorrow
        pickTime(main, 7, 30)
        assertEquals("07:30", time.text.toString())
        // Picking a time with the switch off schedules nothing.
        assertNull(alarms.peekNextScheduledAlarm())
        switch.performClick()
        idle()
        // 07:30 has already passed at 10:00, so the one-off alarm goes to the next day.
        assertEquals("Morgen um 07:30", info.text.toString())
        assertScheduled(now.plusDays(1).withTime(7, 30, 0, 0), TYPE_ALARM)

        pickTime(main, 11, 0)
        // With the alarm on, a new time reschedules at once: 11:00 is still ahead of 10:00, so it
        // is today.
        assertEquals("Heute um 11:00", info.text.toString())
        assertScheduled(now.withTime(11, 0, 0, 0), TYPE_ALARM)

        // Day boxes: repeating on Monday and Friday, next on Friday
        main.findViewById<DayCheckbox>(R.id.monday).performClick()
        main.findViewById<DayCheckbox>(R.id.friday).performClick()
        idle()
        assertTrue(main.findViewById<DayCheckbox>(R.id.monday).checked)
        assertEquals("Mo., Fr um 11:00", info.text.toString())
        assertScheduled(DateTime(2026, 3, 13, 11, 0), TYPE_ALARM)

        // Off cancels it, on schedules it again
        switch.performClick()
        idle()
        // The second click turns the switch off, which hides the info and removes the scheduled
        // alarm.
        assertFalse(switch.isChecked)
        assertEquals(View.GONE, info.visibility)
        assertNull(alarms.peekNextScheduledAlarm())
        switch.performClick()
        idle()
        assertScheduled(DateTime(2026, 3, 13, 11, 0), TYPE_ALARM)

        // Friday 11:00 it fires: the live stream plays, the next alarm is on Monday
        fire()
        // fire() has moved the clock to Friday 11:00; the next checked day after that is Monday,
        // three days on.
        assertLivePlays()
        assertScheduled(DateTime(2026, 3, 16, 11, 0), TYPE_ALARM)
        // A repeating alarm stays on after firing.
        assertTrue(switch.isChecked)
    }

    @Test
    fun oneOffAlarmFromTheLiveScreenSwitchesItselfOffAfterFiring() {
        DateTimeUtils.setCurrentMillisFixed(now.millis)
        val main = startMain()
        // The alarm button of the live screen leads to the same alarm screen.
        main.findViewById<View>(R.id.alarm_button).performClick()
        idle()
        assertEquals(R.id.alarm_dest, main.findNavController(R.id.my_nav_host_fragment).currentDestination?.id)
        pickTime(main, 6, 0)
        main.findViewById<Switch>(R.id.alarm_switch).performClick()
        idle()
        // 06:00 is before 10:00, so the one-off alarm is for tomorrow.
        assertScheduled(now.plusDays(1).withTime(6, 0, 0, 0), TYPE_ALARM)

        fire()
        assertLivePlays()
        // With no repeat days, firing leaves nothing scheduled and turns the saved setting off.
        assertNull("not scheduled again", alarms.peekNextScheduledAlarm())
        assertFalse(GlobalContext.get().get<AlarmSettingsRepository>().getSettingModel().isEnabled)
        // The condition is never true, so this only lets 500 ms pass before the screen is checked.
        Host.waitUntil(500) { false }
        assertFalse(main.findViewById<Switch>(R.id.alarm_switch).isChecked)
        assertEquals(View.GONE, main.findViewById<TextView>(R.id.alarm_info).visibility)
    }

    @Test
    fun afterBootCompletedAnEnabledAlarmAndSleepTimerAreScheduledAgain() {
        DateTimeUtils.setCurrentMillisFixed(now.millis)
        val alarmSettings = GlobalContext.get().get<AlarmSettingsRepository>()
        val sleepTimer = GlobalContext.get().get<SleepTimerRepository>()
        // Settings are written straight to the repositories, without the screen; day index 4 is
        // Friday under the Monday-is-0 numbering the tests below use.
        alarmSettings.setAlarmTime(6, 30)
        alarmSettings.setRepeatingDay(4, true)
        alarmSettings.enableAlarm(true)
        // Option 1 is expected below to end 30 minutes after the fixed now.
        sleepTimer.selectedOption(1)
        sleepTimer.setNewSleepTime()
        sleepTimer.enableSleepTimer(true)
        // Nothing is scheduled yet, so anything found after the boot broadcast was scheduled by
        // its handling.
        assertNull(alarms.peekNextScheduledAlarm())

        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()

        // Alarms are keyed by their ALARM_MANAGER_TYPE extra, 0 if missing; since associateBy
        // keeps one entry per key, a size of 2 also shows the two types differ.
        val scheduled = alarms.scheduledAlarms.associateBy { shadowOf(it.operation).savedIntent.getIntExtra(ALARM_MANAGER_TYPE, 0) }
        assertEquals(2, scheduled.size)
        // From Wednesday 10:00 the next Friday 06:30 is two days ahead.
        assertEquals(DateTime(2026, 3, 13, 6, 30).millis, scheduled.getValue(TYPE_ALARM).triggerAtTime)
        assertEquals(now.plusMinutes(30).millis, scheduled.getValue(TYPE_SLEEP_TIMER).triggerAtTime)

        // Switched off, nothing is scheduled after the next boot
        alarms.scheduledAlarms.toList().forEach { app.getSystemService(AlarmManager::class.java).cancel(it.operation) }
        // Pending alarms were cancelled above, so the next boot starts from an empty schedule.
        alarmSettings.enableAlarm(false)
        sleepTimer.enableSleepTimer(false)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun oneOffAlarmIsTodayIfItsTimeIsStillAheadElseTomorrow() {
        DateTimeUtils.setCurrentMillisFixed(now.millis)
        // 10:01 is one minute ahead of the fixed 10:00 and stays today; 09:59 has passed and moves
        // to tomorrow.
        assertEquals(now.withTime(10, 1, 0, 0), AlarmModel(alarmTime = now.withTime(10, 1, 0, 0)).getNextAlarmDate())
        assertEquals(now.plusDays(1).withTime(9, 59, 0, 0), AlarmModel(alarmTime = now.withTime(9, 59, 0, 0)).getNextAlarmDate())
        // Only the time of day counts, not the day the time was set on
        assertEquals(now.withTime(11, 0, 0, 0), AlarmModel(alarmTime = now.minusDays(2).withTime(11, 0, 0, 0)).getNextAlarmDate())
        // A time set three days ahead still counts as 09:00, which has passed today, so it is
        // tomorrow.
        assertEquals(now.plusDays(1).withTime(9, 0, 0, 0), AlarmModel(alarmTime = now.plusDays(3).withTime(9, 0, 0, 0)).getNextAlarmDate())
    }

    @Test
    fun repeatingAlarmIsOnTheNextEnabledDayAroundToday() {
        // Wednesday (day 2) 10:00
        DateTimeUtils.setCurrentMillisFixed(now.millis)
        // Day 2 is Wednesday: 10:01 is still ahead today, so no day is skipped.
        assertEquals(DateTime(2026, 3, 11, 10, 1), repeating(10, 1, 2).getNextAlarmDate())
        assertEquals("today's time has passed: next week", DateTime(2026, 3, 18, 9, 59), repeating(9, 59, 2).getNextAlarmDate())
        // Day 3 is Thursday, the next day, at 09:00.
        assertEquals(DateTime(2026, 3, 12, 9, 0), repeating(9, 0, 3).getNextAlarmDate())
        assertEquals("yesterday: in six days", DateTime(2026, 3, 17, 11, 0), repeating(11, 0, 1).getNextAlarmDate())
        // Monday and Sunday both checked: Sunday is four days ahead and Monday five, so Sunday
        // wins.
        assertEquals(DateTime(2026, 3, 15, 8, 0), repeating(8, 0, 0, 6).getNextAlarmDate())
        assertEquals("today passed: the next enabled day", DateTime(2026, 3, 16, 9, 0), repeating(9, 0, 0, 2).getNextAlarmDate())

        // Sunday (day 6) 10:00: the week wraps round to Monday
        DateTimeUtils.setCurrentMillisFixed(DateTime(2026, 3, 15, 10, 0).millis)
        // Monday at 07:00 is the next day even though its index 0 is below today's 6.
        assertEquals(DateTime(2026, 3, 16, 7, 0), repeating(7, 0, 0).getNextAlarmDate())
        // Sunday 12:00 is still two hours ahead, so today wins over Monday.
        assertEquals(DateTime(2026, 3, 15, 12, 0), repeating(12, 0, 0, 6).getNextAlarmDate())
        // Only Sunday checked and 09:00 has passed: a full seven days on.
        assertEquals(DateTime(2026, 3, 22, 9, 0), repeating(9, 0, 6).getNextAlarmDate())
    }

    /**
     * Builds a repeating alarm whose time of day comes from the fixed clock; each index in days, 0
     * for Monday up to 6 for Sunday, is enabled in repeatingDays.
     */
    private fun repeating(hour: Int, minute: Int, vararg days: Int) = AlarmModel(alarmTime = DateTime.now().withTime(hour, minute, 0, 0)).apply {
        days.forEach { repeatingDays[it].enabled = true }
    }

    /**
     * Builds MainActivity with the music service bound and waits up to 5 s until the shoutcast URL
     * points at the backend, before any alarm fires.
     */
    private fun startMain(): MainActivity {
        Host.bindMusicService(app)
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()
        // The stream servers of the config, as a phone has them from earlier starts
        assertTrue(Host.waitUntil(5000) { GlobalContext.get().get<ConfigRepository>().getShoutcastLiveUrl(app)!!.startsWith(backend.baseUrl()) })
        return main
    }

    /**
     * Runs every main-looper task due at the current shadow time, without advancing it.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Opens the time picker by clicking the time, sets the wanted time on the latest shown
     * TimePickerDialog and confirms it, so the screen's own listener applies it.
     */
    private fun pickTime(main: MainActivity, hour: Int, minute: Int) {
        main.findViewById<TextView>(R.id.time).performClick()
        val dialog = ShadowDialog.getLatestDialog() as TimePickerDialog
        dialog.updateTime(hour, minute)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Demands exactly one pending alarm of the given type, RTC_WAKEUP at the given time; times are
     * compared as DateTime strings so a mismatch prints readable dates.
     */
    private fun assertScheduled(at: DateTime, type: Int) {
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(1, alarms.scheduledAlarms.size)
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertEquals(at.toString(), DateTime(alarm.triggerAtTime).toString())
        assertEquals(type, shadowOf(alarm.operation).savedIntent.getIntExtra(ALARM_MANAGER_TYPE, 0))
    }

    /** The host's part: at its time, the next scheduled alarm's broadcast is delivered to AlarmReceiver. */
    private fun fire() {
        // nextScheduledAlarm removes the alarm from the shadow's list, so only what the receiver
        // schedules again is left for assertScheduled.
        val alarm = alarms.nextScheduledAlarm!!
        // The clock moves to the trigger time so the receiver works out the next repeat from the
        // moment it fires.
        DateTimeUtils.setCurrentMillisFixed(alarm.triggerAtTime)
        val intent = shadowOf(alarm.operation).savedIntent
        // Confirms the pending intent targets AlarmReceiver before the receiver is called directly
        // with that intent.
        assertEquals(AlarmReceiver::class.java.name, intent.component?.className)
        AlarmReceiver().onReceive(app, intent)
        idle()
    }

    private fun assertLivePlays() {
        val session = GlobalContext.get().get<MediaSessionConnection>()
        // Each poll advances the main looper by 100 ms so posted playback work keeps running while
        // waiting.
        val ok = Host.waitUntil { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); session.playbackState.value?.state == PlaybackStateCompat.STATE_PLAYING }
        assertTrue("live plays ${session.playbackState.value} ${session.currentPlayerMode.value} ${backend.requests().takeLast(5)}", ok)
        assertEquals(PlayerMode.LIVE, session.currentPlayerMode.value)
    }
}
