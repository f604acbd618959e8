package at.orf.android.alarm.util

const val ALARM_MANAGER_TYPE = "ALARM_MANAGER_TYPE"
const val TYPE_ALARM = 672364
const val TYPE_SLEEP_TIMER = 672365
