/*
 * A custom view for a single weekday toggle. It inflates its layout into itself and takes its
 * label from the name styleable attribute. Its background drawable and text colour change only
 * when updateState is called. Nothing in this view toggles it on click, so callers must drive it.
 */
package at.orf.android.alarm.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import at.orf.android.R

class DayCheckbox(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /**
     * Assigning this directly does not restyle the view; only updateState keeps the flag and the
     * visuals in step.
     */
    var checked = false

    init {
        LayoutInflater.from(context).inflate(R.layout.checkbox_day, this, true)

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.DayCheckbox)
        try {
            val dayName: CharSequence? = typedArray?.getText(R.styleable.DayCheckbox_name)
            findViewById<TextView>(R.id.checkbox_day_name)?.text = dayName
        } finally {
            // Recycling in finally returns the TypedArray even if reading the label throws.
            typedArray?.recycle()
        }
    }

    fun updateState(isChecked: Boolean) {
        checked = isChecked
        // Checked uses the filled drawable with white text, and unchecked uses the outline
        // drawable with primary-colour text.
        if (checked) {
            this.findViewById<FrameLayout>(R.id.checkbox_background)
                .setBackgroundResource(R.drawable.checkbox_day_checked)
            this.findViewById<TextView>(R.id.checkbox_day_name)
                .setTextColor(ContextCompat.getColor(context, R.color.white))
        } else {
            this.findViewById<FrameLayout>(R.id.checkbox_background)
                .setBackgroundResource(R.drawable.checkbox_day_unchecked)
            this.findViewById<TextView>(R.id.checkbox_day_name)
                .setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
        }
    }
}
