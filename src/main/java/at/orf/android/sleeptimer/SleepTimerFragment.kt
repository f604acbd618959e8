/*
 * Shows a sleep-timer screen where the user picks a 15, 30, 45 or 60 minute option and switches
 * the timer on or off. Clicks go to SleepTimerViewModel. Each SleepTimerModel it emits refreshes
 * the UI, restarts a countdown that ticks once a second, and schedules or cancels an alarm through
 * SupportAlarmManager. Only the observer sets the lateinit sleepTimerModel, so helpers that read
 * it must run after the first emission.
 */
package at.orf.android.sleeptimer

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import at.orf.android.R
import at.orf.android.alarm.util.SupportAlarmManager
import at.orf.android.alarm.util.TYPE_SLEEP_TIMER

import java.util.Timer

import org.joda.time.DateTime
import org.joda.time.Period
import org.joda.time.format.PeriodFormatterBuilder
import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * Name of the countdown Timer's thread.
 */
internal const val TIMER_THREAD = "COUNTDOWN_TIMER_THREAD"

class SleepTimerFragment : Fragment() {

    lateinit var sleepTimerViewModel: SleepTimerViewModel
    private var supportAlarmManager: SupportAlarmManager? = null
    private lateinit var sleepTimerModel: SleepTimerModel
    private var timer: Timer? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_sleeptimer,
            container,
            false
        )
    }

    /**
     * The view model must exist before any listener can call it. The alarm manager must exist
     * before the first observed value reaches updateAlarm.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sleepTimerViewModel = getViewModel()
        initAlarmManager()
        initRadioClickListeners()
        initEnabledSwitchListener()
        observeSettings()
    }

    private fun observeSettings() {
        sleepTimerViewModel.setting.observe(viewLifecycleOwner,
            Observer<SleepTimerModel> {
                // Stored first because every update below reads this field.
                sleepTimerModel = it
                updateUiTime()
                updateUiOptions()
                updateUiAlarmSwitch()
                animateUiTime()
                updateAlarm()
            })
    }

    private fun initAlarmManager() {
        supportAlarmManager = SupportAlarmManager(context)
    }

    private fun initEnabledSwitchListener() {
        // The switch has already toggled when the click fires, so isChecked holds the new state.
        view!!.findViewById<Switch>(R.id.alarm_switch)?.setOnClickListener {
            sleepTimerViewModel.enableSleepTimer(
                view!!.findViewById<Switch>(R.id.alarm_switch).isChecked
            )
            sleepTimerViewModel.setNewSleepTime()
        }
    }

    private fun animateUiTime() {
        // Stopping first means at most one countdown runs for each new model value.
        if (isEnabled()) {
            stopTimer()
            startTimer()
        } else {
            stopTimer()
        }
    }

    private fun isEnabled(): Boolean {
        return sleepTimerModel.isEnabled
    }

    private fun startTimer() {
        // Ticks every 1000 ms on its own thread, with the first tick straight away.
        timer = kotlin.concurrent.timer(TIMER_THREAD, period = 1000) {
            val remainingTime = Period(DateTime.now(), sleepTimerModel.sleepTimerTime)
            // Once the target time has passed, the timer cancels itself and the last text stays on
            // screen.
            if (sleepTimerModel.sleepTimerTime.isBeforeNow) {
                stopTimer()
            } else {
                // Prints minutes and seconds with two digits each, for example 4 minutes 7 seconds
                // as 04:07.
                val formatter = PeriodFormatterBuilder()
                    .printZeroAlways()
                    .minimumPrintedDigits(2)
                    .appendMinutes()
                    .appendSeparator(":")
                    .appendSeconds()
                    .toFormatter()

                view!!.findViewById<TextView>(R.id.time)?.let {
                    // Uses post because this lambda runs off the main thread.
                    it.post { it.text = formatter.print(remainingTime) }
                }
            }
        }
    }

    private fun stopTimer() {
        timer?.cancel()
    }

    override fun onDestroyView() {
        // Cancels before the view is destroyed, because a later tick would otherwise reach view!!
        // while the view is null.
        stopTimer()
        super.onDestroyView()
    }

    private fun updateUiAlarmSwitch() {
        // Sets the switch 100 ms later through a Handler on the current thread's looper.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                view!!.findViewById<Switch>(R.id.alarm_switch)?.let {
                    it.isChecked = isEnabled()
                }
            }
        }, 100)
    }

    private fun updateUiTime() {
        when (sleepTimerModel.selectedOption) {
            // Shows a value one second below the chosen duration until the first tick replaces it.
            MIN_15 -> view!!.findViewById<TextView>(R.id.time)?.text = "14:59"
            MIN_30 -> view!!.findViewById<TextView>(R.id.time)?.text = "29:59"
            MIN_45 -> view!!.findViewById<TextView>(R.id.time)?.text = "44:59"
            MIN_60 -> view!!.findViewById<TextView>(R.id.time)?.text = "59:59"
        }
    }

    private fun updateUiOptions() {
        // Matches the checked radio button to the stored option. An unknown value leaves the
        // selection as it is.
        when (sleepTimerModel.selectedOption) {
            MIN_15 -> view!!.findViewById<RadioGroup>(R.id.radio_group)
                .check(at.orf.android.orfvorarlberg.R.id.min_15)
            MIN_30 -> view!!.findViewById<RadioGroup>(R.id.radio_group)
                .check(at.orf.android.orfvorarlberg.R.id.min_30)
            MIN_45 -> view!!.findViewById<RadioGroup>(R.id.radio_group)
                .check(at.orf.android.orfvorarlberg.R.id.min_45)
            MIN_60 -> view!!.findViewById<RadioGroup>(R.id.radio_group)
                .check(at.orf.android.orfvorarlberg.R.id.min_60)
        }
    }

    private fun initRadioClickListeners() {
        view!!.findViewById<RadioButton>(R.id.min_15)
            ?.setOnClickListener { optionClicked(MIN_15) }
        view!!.findViewById<RadioButton>(R.id.min_30)
            ?.setOnClickListener { optionClicked(MIN_30) }
        view!!.findViewById<RadioButton>(R.id.min_45)
            ?.setOnClickListener { optionClicked(MIN_45) }
        view!!.findViewById<RadioButton>(R.id.min_60)
            ?.setOnClickListener { optionClicked(MIN_60) }
    }

    /**
     * Clicking any option also switches the timer on and then asks for a new sleep time.
     */
    private fun optionClicked(selectedOption: Int) {
        sleepTimerViewModel.selectedOption(selectedOption)
        sleepTimerViewModel.enableSleepTimer(true)
        sleepTimerViewModel.setNewSleepTime()
    }

    private fun updateAlarm() {
        // Schedules or cancels the TYPE_SLEEP_TIMER alarm so that it follows the enabled flag.
        if (isEnabled())
            setAlarm(sleepTimerModel.sleepTimerTime)
        else
            cancleAlarm()
    }

    private fun setAlarm(alarmDateTime: DateTime) {
        supportAlarmManager?.setAlarm(alarmDateTime, TYPE_SLEEP_TIMER)
    }

    private fun cancleAlarm() {
        supportAlarmManager?.cancleAlarm(TYPE_SLEEP_TIMER)
    }

}
