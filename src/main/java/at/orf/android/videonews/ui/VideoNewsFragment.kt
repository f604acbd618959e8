package at.orf.android.videonews.ui

const val SELECTED_AREA = "SELECTED_AREA"
