/*
 * Draws a custom seek bar with four parts: a full track, an optional live track up to the current
 * time, a progress track ending in a round thumb and, when a start time is set, a time label above
 * the thumb. Progress is a millisecond offset kept within min..max. Touches map the x position
 * linearly onto min..max. The listener hears start on down, seeking on down and on every move, and
 * stop on up or cancel. Each setter that changes what is drawn calls invalidate.
 */
package at.orf.android.player.ui.seekbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.core.content.ContextCompat

import at.orf.android.R

import org.joda.time.DateTime

/**
 * A seek bar showing, above its thumb, the time at the thumb's position (start time plus progress in millis).
 */
class IndicatorSeekBar(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /**
     * Changing min or max does not clamp progress again. The next setProgress or touch does.
     */
    var min = 0f
        set(value) {
            field = value
            invalidate()
        }
    var max = 100f
        set(value) {
            field = value
            invalidate()
        }
    /**
     * Kept within min..max by setProgress, including when a seek sets it.
     */
    var progress = 0f
        private set

    private var timeFormat = "HH:mm"
    private var startTime: DateTime? = null
    private var drawLiveTrack = false
    private var listener: OnSeekChangeListener? = null

    /**
     * Sizes are in dp converted to pixels. At density 2 the thumb radius is 16 px, the track is 8
     * px thick and the text is 24 px.
     */
    private val density = resources.displayMetrics.density
    private val thumbRadius = 8 * density
    private val trackHeight = 4 * density
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.seekbar_track)
        strokeWidth = trackHeight
    }
    private val liveTrackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.seekbar_live_track)
        strokeWidth = trackHeight
    }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.colorAccent)
        strokeWidth = trackHeight
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.colorAccent)
        textSize = 12 * density
        textAlign = Paint.Align.CENTER
    }

    fun setProgress(progress: Float) {
        // A value above max is stored as max, so with max 100 a call with 150 stores 100.
        this.progress = progress.coerceIn(min, max)
        invalidate()
    }

    fun setTimeFormat(timeFormat: String) {
        this.timeFormat = timeFormat
        invalidate()
    }

    fun setStartTime(startTime: DateTime?) {
        this.startTime = startTime
        invalidate()
    }

    fun setDrawLiveTrack(drawLiveTrack: Boolean) {
        this.drawLiveTrack = drawLiveTrack
        invalidate()
    }

    fun setOnSeekChangeListener(listener: OnSeekChangeListener) {
        this.listener = listener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height fits one line of label above a band one thumb diameter tall. At density 2
        // with a 28 px font spacing and no padding, that is 28 + 32 = 60 px, and resolveSize still
        // respects the parent's limit.
        val height = paddingTop + paddingBottom + textPaint.fontSpacing + 2 * thumbRadius
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize(height.toInt(), heightMeasureSpec)
        )
    }

    /**
     * The track is inset by one thumb radius at each end, so the thumb circle is not clipped at
     * min or max.
     */
    private val trackStart get() = paddingLeft + thumbRadius
    private val trackEnd get() = width - paddingRight - thumbRadius

    /**
     * Linear map example: min 0, max 1000 and a track from 16 to 216 px put value 250 at 16 + 200
     * × 0.25 = 66. When max is not above min, everything maps to trackStart and no division by
     * zero happens.
     */
    private fun xOf(value: Float): Float =
        trackStart + (trackEnd - trackStart) * (if (max > min) (value - min) / (max - min) else 0f)

    override fun onDraw(canvas: Canvas) {
        // The track runs through the thumb centre, one radius above the bottom padding.
        val y = height - paddingBottom - thumbRadius
        canvas.drawLine(trackStart, y, trackEnd, y, trackPaint)
        // The live track is drawn only when drawLiveTrack is true and a start time is set.
        startTime?.takeIf { drawLiveTrack }?.let {
            // the part of the broadcast up to now can be played
            val now = (DateTime.now().millis - it.millis).toFloat().coerceIn(min, max)
            canvas.drawLine(trackStart, y, xOf(now), y, liveTrackPaint)
        }
        val thumbX = xOf(progress)
        // Drawn after the live track so the progress colour covers it up to the thumb.
        canvas.drawLine(trackStart, y, thumbX, y, progressPaint)
        canvas.drawCircle(thumbX, y, thumbRadius, progressPaint)
        startTime?.let {
            // Progress is added to startTime as milliseconds. With a 10:00 start, progress 90000
            // reads 10:01 with HH:mm.
            val text = it.plus(progress.toLong()).toString(timeFormat)
            val halfText = textPaint.measureText(text) / 2
            // The label centre is moved inward near the ends so the text stays inside the padding.
            // The thumb can then sit off the label's centre.
            val textX = thumbX.coerceIn(paddingLeft + halfText, width - paddingRight - halfText)
            // The baseline is placed so the text's descent ends at the top of the thumb.
            canvas.drawText(text, textX, y - thumbRadius - textPaint.descent(), textPaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A disabled bar does not consume the touch, so it stays free for other views.
        if (!isEnabled) return false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Stops a scrolling parent from taking over the gesture once a drag has started on
                // the bar.
                parent?.requestDisallowInterceptTouchEvent(true)
                listener?.onStartTrackingTouch(this)
                // A plain tap also seeks, so onSeeking fires before any move.
                seekTo(event.x)
            }
            MotionEvent.ACTION_MOVE -> seekTo(event.x)
            // No seek is made on up, so the final progress is the one set by the last down or
            // move.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> listener?.onStopTrackingTouch(this)
        }
        // Returning true, including for DOWN, is what makes the view receive the following MOVE
        // and UP events.
        return true
    }

    private fun seekTo(x: Float) {
        // Touches past either end of the track give fraction 0 or 1.
        val fraction = ((x - trackStart) / (trackEnd - trackStart)).coerceIn(0f, 1f)
        // Example: fraction 0.25 with min 0 and max 1000 gives progress 250. setProgress then
        // clamps it and redraws.
        setProgress(min + fraction * (max - min))
        // This is the only place that notifies onSeeking, so a setProgress call from code sends no
        // callback.
        listener?.onSeeking(SeekParams(this, progress, true))
    }
}
