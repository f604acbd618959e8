package at.orf.android.player
