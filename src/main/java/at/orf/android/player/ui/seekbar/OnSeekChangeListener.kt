/*
 * Callbacks for seek progress changes and for the start and end of touch tracking on an
 * IndicatorSeekBar.
 */
package at.orf.android.player.ui.seekbar

interface OnSeekChangeListener {

    fun onSeeking(seekParams: SeekParams)

    fun onStartTrackingTouch(seekBar: IndicatorSeekBar)

    fun onStopTrackingTouch(seekBar: IndicatorSeekBar)
}
