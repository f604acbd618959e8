package at.orf.android.sleeptimer

const val MIN_15 = 0
const val MIN_30 = 1
const val MIN_45 = 2
const val MIN_60 = 3
