@file:JvmName("GdprReadFragmentKt")

package at.orf.android.gdpr

const val KEY_URL = "KEY_URL"
