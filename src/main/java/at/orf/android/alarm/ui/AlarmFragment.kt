/*
 * Displays one alarm setting, edits it through AlarmViewModel and keeps the scheduled alarm in
 * step with it. User actions (time picker, day checkboxes, enable switch) only call the view
 * model. The view model's setting LiveData then calls back into the observer, which stores the
 * model, redraws time, days, switch and info text, and sets or cancels the alarm. alarmModel is
 * only assigned in that observer, so showTimePicker and every update method rely on a first
 * emission having arrived.
 */
package at.orf.android.alarm.ui

import android.app.TimePickerDialog
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import at.orf.android.R
import at.orf.android.alarm.models.AlarmModel
import at.orf.android.alarm.util.SupportAlarmManager
import at.orf.android.alarm.util.TYPE_ALARM
import org.joda.time.DateTime
import org.koin.androidx.viewmodel.ext.android.getViewModel
import timber.log.Timber

class AlarmFragment : Fragment(), TimePickerDialog.OnTimeSetListener {

    lateinit var alarmViewModel: AlarmViewModel
    /**
     * Last model received from setting; it is the only source every redraw and the time picker
     * read from.
     */
    private lateinit var alarmModel: AlarmModel
    /**
     * Created in onViewCreated before observing starts, so updateAlarm normally finds it set; the
     * ?. calls skip scheduling and cancelling while it is null.
     */
    private var supportAlarmManager: SupportAlarmManager? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_alarm, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must be assigned first: observeSettings uses it at once, and the listeners use it
        // whenever they fire.
        alarmViewModel = getViewModel()

        initAlarmManager()
        initTimePickerListener()
        initDayClickListeners()
        initEnabledSwitchListener()

        // Observing last means every listener is attached before the first redraw. Setting the
        // switch state during a redraw fires its checked-change listener only when that state
        // actually changes.
        observeSettings()
    }

    private fun observeSettings() {
        alarmViewModel.setting.observe(
            viewLifecycleOwner,
            object : Observer<AlarmModel> {
                override fun onChanged(model: AlarmModel) {
                    alarmModel = model

                    updateUiTime()
                    updateUiDays()
                    updateUiAlarmSwitch()
                    updateAlarmInfo()
                    // Runs on every emission, so each saved change reschedules or cancels the
                    // alarm.
                    updateAlarm()
                }
            })
    }

    private fun initTimePickerListener() {
        requireView().findViewById<TextView>(R.id.time)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    showTimePicker()
                }
            })
    }

    private fun showTimePicker() {
        // Opens the picker at the stored hour (0 to 23) and minute; the dialog's 12- or 24-hour
        // mode follows the device setting.
        val hour = alarmModel.alarmTime.hourOfDay().get()
        val minute = alarmModel.alarmTime.minuteOfHour().get()
        TimePickerDialog(
            activity, this,
            hour, minute,
            DateFormat.is24HourFormat(activity)
        ).show()
    }

    override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
        // The time label is not touched here; it changes once the saved model comes back through
        // observeSettings.
        alarmViewModel.setAlarmTime(hourOfDay, minute)
    }

    private fun initAlarmManager() {
        supportAlarmManager = SupportAlarmManager(context)
    }

    private fun initEnabledSwitchListener() {
        requireView().findViewById<Switch>(R.id.alarm_switch)
            .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(p0: CompoundButton?, isChecked: Boolean) {
                    // A programmatic isChecked change from updateUiAlarmSwitch also lands here,
                    // passing the value just read from the model.
                    alarmViewModel.enableAlarmTimer(isChecked)
                }
            })
    }

    private fun updateUiAlarmSwitch() {
        requireView().findViewById<Switch>(R.id.alarm_switch)
            .isChecked = isEnabled()
    }

    private fun updateUiTime() {
        requireView().findViewById<TextView?>(R.id.time)
            ?.text =
            alarmModel.alarmTime.toString("HH:mm")
    }

    private fun updateUiDays() {
        // Checkbox order matches repeatingDays positions 0 (Monday) to 6 (Sunday); a view that is
        // not found is skipped through the ?. call.
        requireView().findViewById<DayCheckbox?>(R.id.monday)
            ?.updateState(alarmModel.repeatingDays[0].enabled)

        requireView().findViewById<DayCheckbox?>(R.id.tuesday)
            ?.updateState(alarmModel.repeatingDays[1].enabled)

        requireView().findViewById<DayCheckbox?>(R.id.wednesday)
            ?.updateState(alarmModel.repeatingDays[2].enabled)

        requireView().findViewById<DayCheckbox?>(R.id.thursday)
            ?.updateState(alarmModel.repeatingDays[3].enabled)

        requireView().findViewById<DayCheckbox?>(R.id.friday)
            ?.updateState(alarmModel.repeatingDays[4].enabled)

        requireView().findViewById<DayCheckbox?>(R.id.saturday)
            ?.updateState(alarmModel.repeatingDays[5].enabled)

        requireView().findViewById<DayCheckbox?>(R.id.sunday)
            ?.updateState(alarmModel.repeatingDays[6].enabled)
    }

    private fun updateAlarmInfo() {
        if (isEnabled()) {
            requireView().findViewById<TextView?>(R.id.alarm_info)
                ?.visibility = View.VISIBLE

            if (!isRepeating()) {
                // Compares calendar dates only: any next alarm date other than today gets the
                // tomorrow text, even one more than a day away.
                if (alarmModel.getNextAlarmDate().toLocalDate() != DateTime.now().toLocalDate()) {
                    requireView().findViewById<TextView?>(R.id.alarm_info)
                        ?.text =
                        getString(
                            R.string.alarm_clock_tomorrow,
                            alarmModel.alarmTime.toString("HH:mm")
                        )
                } else {
                    requireView().findViewById<TextView?>(R.id.alarm_info)
                        ?.text =
                        getString(
                            R.string.alarm_clock_today,
                            alarmModel.alarmTime.toString("HH:mm")
                        )
                }
            } else {
                // Keeps the order of repeatingDays, while the names below are chosen by each
                // entry's day value rather than its position.
                val days = alarmModel.repeatingDays
                    .filter { it.enabled }

                var alarmInfo = ""
                // Example: Monday and Wednesday enabled at 07:30 gives the Monday string, "., ",
                // the Wednesday string, then " um 07:30". A day value outside 0 to 6 adds no name
                // but still gets a separator.
                days.forEachIndexed { index, dayModel ->
                    when (dayModel.day) {
                        0 -> alarmInfo += getString(R.string.day_monday)

                        1 -> alarmInfo += getString(R.string.day_tuesday)

                        2 -> alarmInfo += getString(R.string.day_wednesday)

                        3 -> alarmInfo += getString(R.string.day_thursday)

                        4 -> alarmInfo += getString(R.string.day_friday)

                        5 -> alarmInfo += getString(R.string.day_saturday)

                        6 -> alarmInfo += getString(R.string.day_sunday)

                        else -> Unit
                    }

                    // Days are separated by "., "; the last one is followed by the time
                    alarmInfo = if (index != days.lastIndex) {
                        "$alarmInfo., "
                    } else {
                        "$alarmInfo um ${alarmModel.alarmTime.toString("HH:mm")}"
                    }
                }

                // If no day passes the filter, the text set here is empty.
                requireView().findViewById<TextView?>(R.id.alarm_info)
                    ?.text = alarmInfo
            }
        } else {
            requireView().findViewById<TextView?>(R.id.alarm_info)
                ?.visibility = View.GONE
        }
    }

    /**
     * Each listener flips its own checkbox first and then reports the new state, so the box reacts
     * before the save. updateUiDays later sets it again from the stored model.
     */
    private fun initDayClickListeners() {
        requireView().findViewById<DayCheckbox?>(R.id.monday)
            ?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    requireView().findViewById<DayCheckbox>(R.id.monday)
                        .updateState(
                            !requireView().findViewById<DayCheckbox>(R.id.monday)
                                .checked
                        )

                    // This index is the checkbox's position in repeatingDays, the same mapping
                    // updateUiDays uses.
                    dayClicked(
                        0,
                        requireView().findViewById<DayCheckbox>(R.id.monday)
                            .checked
                    )
                }
            })

        requireView().findViewById<DayCheckbox?>(R.id.tuesday)
            ?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    requireView().findViewById<DayCheckbox>(R.id.tuesday)
                        .updateState(
                            !requireView().findViewById<DayCheckbox>(R.id.tuesday)
                                .checked
                        )

                    dayClicked(
                        1,
                        requireView().findViewById<DayCheckbox>(R.id.tuesday)
                            .checked
                    )
                }
            })

        requireView().findViewById<DayCheckbox?>(R.id.wednesday)
            ?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    requireView().findViewById<DayCheckbox>(R.id.wednesday)
                        .updateState(
                            !requireView().findViewById<DayCheckbox>(R.id.wednesday)
                                .checked
                        )

                    dayClicked(
                        2,
                        requireView().findViewById<DayCheckbox>(R.id.wednesday)
                            .checked
                    )
                }
            })

        requireView().findViewById<DayCheckbox?>(R.id.thursday)
            ?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    requireView().findViewById<DayCheckbox>(R.id.thursday)
                        .updateState(
                            !requireView().findViewById<DayCheckbox>(R.id.thursday)
                                .checked
                        )

                    dayClicked(
                        3,
                        requireView().findViewById<DayCheckbox>(R.id.thursday)
                            .checked
                    )
                }
            })

        requireView().findViewById<DayCheckbox?>(R.id.friday)
            ?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    requireView().findViewById<DayCheckbox>(R.id.friday)
                        .updateState(
                            !requireView().findViewById<DayCheckbox>(R.id.friday)
                                .checked
                        )

                    dayClicked(
                        4,
                        requireView().findViewById<DayCheckbox>(R.id.friday)
                            .checked
                    )
                }
            })

        requireView().findViewById<DayCheckbox?>(R.id.saturday)
            ?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    requireView().findViewById<DayCheckbox>(R.id.saturday)
                        .updateState(
                            !requireView().findViewById<DayCheckbox>(R.id.saturday)
                                .checked
                        )

                    dayClicked(
                        5,
                        requireView().findViewById<DayCheckbox>(R.id.saturday)
                            .checked
                    )
                }
            })

        requireView().findViewById<DayCheckbox?>(R.id.sunday)
            ?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    requireView().findViewById<DayCheckbox>(R.id.sunday)
                        .updateState(
                            !requireView().findViewById<DayCheckbox>(R.id.sunday)
                                .checked
                        )

                    dayClicked(
                        6,
                        requireView().findViewById<DayCheckbox>(R.id.sunday)
                            .checked
                    )
                }
            })
    }

    private fun isEnabled(): Boolean = alarmModel.isEnabled

    private fun isRepeating(): Boolean = alarmModel.isRepeating()

    /**
     * Any day toggle, including clearing a day, also switches the alarm on.
     */
    private fun dayClicked(dayNumber: Int, isDaySelected: Boolean) {
        alarmViewModel.setRepeatingDay(dayNumber, isDaySelected)

        alarmViewModel.enableAlarmTimer(true)
    }

    private fun updateAlarm() {
        // Logs the computed next alarm date on every emission, whether the alarm is enabled or
        // not.
        Timber.d(alarmModel.getNextAlarmDate().toString())

        if (alarmModel.isEnabled) {
            setAlarm(alarmModel.getNextAlarmDate())
        } else {
            cancleAlarm()
        }
    }

    private fun setAlarm(alarmDateTime: DateTime) {
        supportAlarmManager?.setAlarm(alarmDateTime, TYPE_ALARM)
    }

    /**
     * Uses the same TYPE_ALARM key that setAlarm schedules with.
     */
    private fun cancleAlarm() {
        supportAlarmManager?.cancleAlarm(TYPE_ALARM)
    }
}
