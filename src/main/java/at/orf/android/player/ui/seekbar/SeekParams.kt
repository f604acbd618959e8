/*
 * Carries one seek update: the seek bar, its progress value and the fromUser flag.
 */
package at.orf.android.player.ui.seekbar

class SeekParams(val seekBar: IndicatorSeekBar, val progress: Float, val fromUser: Boolean)
