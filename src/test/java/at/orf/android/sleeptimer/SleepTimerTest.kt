/*
 * Robolectric tests of the sleep timer screen. Picking a duration turns the timer on and schedules
 * an AlarmManager broadcast, and the on-screen countdown is updated on the main thread. When that
 * broadcast reaches AlarmReceiver, live playback stops, on-demand playback pauses and the setting
 * switches off. Each test drives MainActivity through its views and reads the schedule from
 * Robolectric's shadow AlarmManager. `fire` plays the system's role by handing the scheduled
 * intent to a new AlarmReceiver, so something must be scheduled before it is called. `idle`
 * follows every click or fire so that delayed main-thread work has run before anything is
 * asserted.
 */
package at.orf.android.sleeptimer

import android.app.AlarmManager
import android.content.Intent
import android.os.Looper
import android.support.v4.media.session.PlaybackStateCompat
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.navigation.findNavController
import at.orf.android.AppTest
import at.orf.android.MainActivity
import at.orf.android.R
import at.orf.android.alarm.util.ALARM_MANAGER_TYPE
import at.orf.android.alarm.util.AlarmReceiver
import at.orf.android.alarm.util.TYPE_SLEEP_TIMER
import at.orf.android.host.Host
import at.orf.android.player.repository.ConfigRepository
import at.orf.android.service.media.PlayerMode
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

class SleepTimerTest : AppTest() {

    /**
     * A getter rather than a stored field, so each read gets the shadow of the AlarmManager of the
     * app that is current when it runs.
     */
    private val alarms: ShadowAlarmManager get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Test
    fun sleepTimerCountsDownAndStopsTheLiveStreamWhenItFires() {
        val main = startMain()
        main.playerViewModel.playLiveStream()
        // Live playback must already be running, so that firing the timer later has something to
        // stop.
        assertTrue("live plays", Host.waitUntil { main.playerViewModel.playerState.value?.state == PlaybackStateCompat.STATE_PLAYING })
        openSleepTimer(main)
        val time = main.findViewById<TextView>(R.id.time)
        val switch = main.findViewById<Switch>(R.id.alarm_switch)

        // Choosing 30 minutes enables and schedules it
        val before = DateTime.now()
        main.findViewById<RadioButton>(R.id.min_30).performClick()
        idle()
        val after = DateTime.now()
        assertTrue(switch.isChecked)
        // Peeking leaves the alarm queued, so a later `fire` can still take it; the !! fails the
        // test if clicking the radio button scheduled nothing.
        val scheduled = alarms.peekNextScheduledAlarm()!!
        // The receiver tells alarm kinds apart by this int extra; a missing extra reads as the
        // default 0 and fails the check.
        assertEquals(TYPE_SLEEP_TIMER, shadowOf(scheduled.operation).savedIntent.getIntExtra(ALARM_MANAGER_TYPE, 0))
        // The click happened somewhere between `before` and `after`, so the trigger must fall in
        // that window shifted by 30 minutes. For example, if the clicks took 200 ms, the window is
        // 200 ms wide. The assertion message prints the trigger as a DateTime.
        assertTrue(DateTime(scheduled.triggerAtTime).toString(),
            scheduled.triggerAtTime in before.plusMinutes(30).millis..after.plusMinutes(30).millis)

        // The time counts down on screen, set on the main thread
        val threads = CopyOnWriteArrayList<Thread>()
        // Records the thread of every text change, so the next assertion can check where the
        // countdown updates came from.
        time.doAfterTextChanged { threads.add(Thread.currentThread()) }
        // `seconds` turns "29:55" into 1795. The range means at least 3 and at most 10 seconds
        // have been counted off the 1800 of 30:00, which needs several ticks within the 4 s wait.
        assertTrue(time.text.toString(), Host.waitUntil(4000) { seconds(time) in 1790..1797 })
        // Comparing sets also fails when no change was recorded at all, because an empty set is
        // not equal to the main thread's set.
        assertEquals(setOf(Looper.getMainLooper().thread), threads.toSet())

        // Off cancels it; on again schedules it anew
        switch.performClick()
        idle()
        // Reads the stored setting from the Koin container, so the state is checked beyond the
        // switch's checked flag.
        assertFalse(GlobalContext.get().get<SleepTimerRepository>().getSettingModel().isEnabled)
        assertNull(alarms.peekNextScheduledAlarm())
        // Switching back on has to schedule a new alarm, because `fire` below takes the next
        // scheduled one with !!.
        switch.performClick()
        idle()
        assertTrue(switch.isChecked)

        // It fires: live playback stops and the timer is off
        fire()
        // Either STOPPED or NONE counts as stopped live playback.
        assertTrue(Host.waitUntil(5000) { main.playerViewModel.playerState.value?.state.let { it == PlaybackStateCompat.STATE_STOPPED || it == PlaybackStateCompat.STATE_NONE } })
        assertFalse(GlobalContext.get().get<SleepTimerRepository>().getSettingModel().isEnabled)
        // The switch on the still-open screen follows the setting that firing turned off.
        assertFalse(switch.isChecked)
    }

    @Test
    fun sleepTimerPausesOnDemandPlayback() {
        val main = startMain()
        // The date argument is yesterday written as a yyyyMMdd integer.
        main.playerViewModel.playOnDemandStream("morgen", DateTime.now().minusDays(1).toString("yyyyMMdd").toInt())
        assertTrue("on demand plays", Host.waitUntil { main.playerViewModel.playerState.value?.state == PlaybackStateCompat.STATE_PLAYING })
        // On-demand mode is the case where firing must pause rather than stop, as checked at the
        // end.
        assertEquals(PlayerMode.ON_DEMAND, main.playerViewModel.currentPlayerMode.value)
        openSleepTimer(main)
        main.findViewById<RadioButton>(R.id.min_15).performClick()
        idle()

        // Leaving the screen while the countdown runs: its thread stops with the view and nothing crashes
        val time = main.findViewById<TextView>(R.id.time)
        // For 15 minutes (900 s), this range means 2 to 10 seconds have been counted down.
        assertTrue(Host.waitUntil(4000) { seconds(time) in 890..898 })
        val crashes = CopyOnWriteArrayList<Throwable>()
        // The current handler is saved, so that the finally block can put it back for later tests.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // A crash on the countdown thread after its view is gone lands in this list instead of
        // ending the run.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            main.onBackPressed()
            idle()
            // waitUntil returns false when no crash shows up within 2.5 s.
            assertFalse(Host.waitUntil(2500) { crashes.isNotEmpty() })
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }

        // The alarm still fires after the screen was left, so scheduling does not depend on the
        // fragment's view.
        fire()
        // In on-demand mode the player ends PAUSED, not stopped.
        assertTrue(Host.waitUntil(5000) { main.playerViewModel.playerState.value?.state == PlaybackStateCompat.STATE_PAUSED })
        assertFalse(GlobalContext.get().get<SleepTimerRepository>().getSettingModel().isEnabled)
    }

    @Test
    fun aTimerFiringAfterARestartBeforeThePlayerConnectsSwitchesItselfOff() {
        // Only the service is bound: no activity is built and nothing plays, so no player is
        // connected when the timer fires.
        Host.bindMusicService(app)
        val repository = GlobalContext.get().get<SleepTimerRepository>()
        // Enables the timer straight through the repository, without the UI.
        repository.enableSleepTimer(true)
        // BOOT_COMPLETED must schedule the enabled timer again, because `fire` fails on !! if no
        // alarm is queued.
        AlarmReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        fire()
        assertFalse(repository.getSettingModel().isEnabled)
    }

    /**
     * Binds the music service before building the activity, and runs the activity through its
     * whole start-up lifecycle with setup().
     */
    private fun startMain(): MainActivity {
        Host.bindMusicService(app)
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()
        // Waits until the config repository's live URL points at the test backend, so playback
        // requests reach that backend; the !! fails if no URL is set yet when the check runs.
        assertTrue(Host.waitUntil(5000) { GlobalContext.get().get<ConfigRepository>().getShoutcastLiveUrl(app)!!.startsWith(backend.baseUrl()) })
        return main
    }

    private fun openSleepTimer(main: MainActivity) {
        // Selecting More first puts more_dest on the back stack, which is where the navigation
        // action below starts from.
        main.findViewById<BottomNavigationView>(R.id.bottom_nav_view).selectedItemId = R.id.more_dest
        idle()
        main.findNavController(R.id.my_nav_host_fragment).navigate(R.id.action_more_dest_to_sleep_timer_dest)
        idle()
    }

    /** Lets the main looper's clock pass the fragment's 100 ms switch update. */
    private fun idle() {
        // Runs the tasks that are due now; the next line then moves the main looper's clock 150 ms
        // ahead to run delayed ones.
        shadowOf(Looper.getMainLooper()).idle()
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS)
    }

    /**
     * "29:55" gives 29*60+55 = 1795. Text that does not split into exactly two parts, such as an
     * empty string, gives -1, which lies outside every range tested, so waitUntil keeps polling.
     * Non-numeric parts would throw.
     */
    private fun seconds(time: TextView): Int =
        time.text.split(":").takeIf { it.size == 2 }?.let { (m, s) -> m.toInt() * 60 + s.toInt() } ?: -1

    /** The host's part: the scheduled sleep timer broadcast is delivered to AlarmReceiver. */
    private fun fire() {
        // Unlike peek, this takes the alarm off the shadow's queue, so each fire uses a different
        // alarm.
        val alarm = alarms.nextScheduledAlarm!!
        val intent = shadowOf(alarm.operation).savedIntent
        // The saved intent must name AlarmReceiver explicitly, since the test delivers it to that
        // class by hand.
        assertEquals(AlarmReceiver::class.java.name, intent.component?.className)
        AlarmReceiver().onReceive(app, intent)
        idle()
    }
}
