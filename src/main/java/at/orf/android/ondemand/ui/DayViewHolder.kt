/*
 * Holds one day cell in a list. bind shows the weekday abbreviation and the day and month, and
 * selectedBroadcastDay marks the cell when its day matches the selection. A click reports the
 * bound day, which is null before the first bind.
 */
package at.orf.android.ondemand.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import at.orf.android.R
import at.orf.android.sevendays.models.BroadcastDay

class DayViewHolder(view: View, private val clickCallback: (BroadcastDay?) -> Unit) : RecyclerView.ViewHolder(view) {

    /**
     * Written by bind and read by both the click listener and selectedBroadcastDay.
     */
    private var day: BroadcastDay? = null

    init {
        itemView.setOnClickListener {
            clickCallback(day)
        }
    }

    companion object {
        fun create(container: ViewGroup, clickCallback: (BroadcastDay?) -> Unit): DayViewHolder {
            val view = LayoutInflater.from(container.context).inflate(R.layout.item_day, container, false)
            return DayViewHolder(view, clickCallback)
        }
    }

    fun bind(day: BroadcastDay) {
        this.day = day
        // In Joda, EE gives the short weekday name in the default locale.
        itemView.findViewById<TextView>(R.id.day_name)?.text = day.dateISO?.toString("EE")
        // d.M. gives day and month without leading zeros, each followed by a dot.
        itemView.findViewById<TextView>(R.id.day_date)?.text = day.dateISO?.toString("d.M.")
    }

    /**
     * bind does not touch the selected state. Call this after every bind, or a recycled cell keeps
     * the mark of the day it showed before.
     */
    fun selectedBroadcastDay(selectedBroadcastDay: BroadcastDay?) {
        // Cells are matched on the day field, not by object identity. A null selection always
        // clears the mark.
        if (selectedBroadcastDay != null && selectedBroadcastDay.day == day?.day) {
            itemView.isSelected = true
            itemView.setBackgroundResource(R.drawable.border)
        } else {
            itemView.isSelected = false
            itemView.setBackgroundResource(0)
        }
    }
}
