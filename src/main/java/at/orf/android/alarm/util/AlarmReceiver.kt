/*
 * Handles broadcasts from the alarm manager and from device boot. On boot, it registers the alarm
 * and the sleep timer again from the stored settings when each is enabled, because system alarms
 * do not survive a reboot. For other broadcasts, it reads the ALARM_MANAGER_TYPE extra. It then
 * either starts the live stream for the wake-up alarm or stops or pauses playback for the sleep
 * timer. Dependencies come from Koin, and each onReceive builds a fresh SupportAlarmManager before
 * any handler runs.
 */
package at.orf.android.alarm.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.support.v4.media.session.PlaybackStateCompat

import at.orf.android.alarm.repository.AlarmSettingsRepository
import at.orf.android.service.common.MediaSessionConnection
import at.orf.android.service.media.PlayerMode
import at.orf.android.sleeptimer.SleepTimerRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import timber.log.Timber

class AlarmReceiver : BroadcastReceiver(), KoinComponent {

    /**
     * This is lateinit and is assigned at the start of onReceive, which must happen before any
     * handler below uses it.
     */
    private lateinit var supportAlarmManager: SupportAlarmManager

    private val mediaSessionConnection: MediaSessionConnection by inject()
    private val alarmSettingsRepository: AlarmSettingsRepository by inject()
    private val sleepTimerRepository: SleepTimerRepository by inject()

    override fun onReceive(context: Context?, intent: Intent?) {
        supportAlarmManager = SupportAlarmManager(context)
        if (intent?.action.equals(Intent.ACTION_BOOT_COMPLETED, ignoreCase = true)) {
            onBootCompleteReceived()
        } else {
            // A null intent or a missing extra yields 0, which matches neither type, so the
            // broadcast is ignored.
            onEventReceived(intent?.getIntExtra(ALARM_MANAGER_TYPE, 0) ?: 0)
        }
    }

    private fun onBootCompleteReceived() {
        handleBootCompleteAlarm()
        handleBootCompleteSleepTimer()
    }

    private fun onEventReceived(eventType: Int) {
        when (eventType) {
            TYPE_ALARM -> onAlarmReceived()
            TYPE_SLEEP_TIMER -> onSleepTimerReceived()
        }
    }

    private fun handleBootCompleteAlarm() {
        if (alarmSettingsRepository.getSettingModel().isEnabled) {
            supportAlarmManager.setAlarm(alarmSettingsRepository.getSettingModel().getNextAlarmDate(), TYPE_ALARM)
        }
    }

    private fun handleBootCompleteSleepTimer() {
        if (sleepTimerRepository.getSettingModel().isEnabled) {
            supportAlarmManager.setAlarm(sleepTimerRepository.getSettingModel().sleepTimerTime, TYPE_SLEEP_TIMER)
        }
    }

    private fun onAlarmReceived() {
        Timber.d("alarm clock receiver triggered !!!")
        playLiveStream()
        // Each registration fires only once, so a repeating alarm is scheduled again at once for
        // its next date.
        if (alarmSettingsRepository.getSettingModel().isEnabled && alarmSettingsRepository.getSettingModel().isRepeating()) {
            supportAlarmManager.setAlarm(alarmSettingsRepository.getSettingModel().getNextAlarmDate(), TYPE_ALARM)
        }

        // If not repeating disable alarm
        if (!alarmSettingsRepository.getSettingModel().isRepeating()) {
            alarmSettingsRepository.enableAlarm(false)
        }
    }

    private fun onSleepTimerReceived() {
        Timber.d("sleep timer receiver triggered !!!")
        stopOrPauseStream()
        // The timer is one-shot: clearing the setting after it fires stops a later reboot from
        // registering it again.
        sleepTimerRepository.enableSleepTimer(false)
    }

    private fun playLiveStream() {
        val success = mediaSessionConnection.sendPlayLiveCommand()
        // Retry once after 5 seconds if the live command could not be sent
        if (!success) {
            // The retry runs on the main dispatcher after 5000 ms, and its result is ignored, so a
            // second failure is final.
            GlobalScope.launch(Dispatchers.Main) {
                delay(5 * 1000)
                mediaSessionConnection.sendPlayLiveCommand()
            }
        }
    }

    private fun stopOrPauseStream() {
        val playbackState = mediaSessionConnection.playbackState.value
        // Only a buffering or playing session leads to a call; a paused session passes this outer
        // check but nothing is sent.
        if (playbackState != null
            && (playbackState.state == PlaybackStateCompat.STATE_BUFFERING || playbackState.state == PlaybackStateCompat.STATE_PLAYING || playbackState.state == PlaybackStateCompat.STATE_PAUSED)
        ) {
            mediaSessionConnection.playbackState.value?.let { currentState ->
                if (currentState.state == PlaybackStateCompat.STATE_BUFFERING || currentState.state == PlaybackStateCompat.STATE_PLAYING) {
                    val trans = mediaSessionConnection.transportControls
                    val playerMode = mediaSessionConnection.currentPlayerMode.value
                    // Live playback is stopped, while podcast and on-demand playback are paused; a
                    // null player mode does nothing.
                    if (playerMode != null) {
                        when (playerMode) {
                            PlayerMode.LIVE -> {
                                trans.stop()
                            }
                            PlayerMode.PODCAST -> {
                                trans.pause()
                            }
                            PlayerMode.ON_DEMAND -> {
                                trans.pause()
                            }
                        }
                    }
                }
            }
        }
    }
}
