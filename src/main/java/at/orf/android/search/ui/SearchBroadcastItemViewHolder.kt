/*
 * Renders one search hit as a list row and passes clicks on the row to a callback with the hit's
 * BroadcastSearch. bind stores that item and clears both text views. It then fills them by item
 * type (contribution-like, music or anything else), each with a styled title and subtitle plus a
 * date or time line, and last sets the row's transparency. Every helper reads the stored item, so
 * bind must set it before calling them.
 */
package at.orf.android.search.ui

import android.text.Spanned
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import at.orf.android.R
import at.orf.android.ondemand.model.ItemType
import at.orf.android.search.models.BroadcastSearch
import at.orf.android.search.models.Hit
import at.orf.android.util.TypoStringBuilder

class SearchBroadcastItemViewHolder(view: View, private val clickCallback: (BroadcastSearch) -> Unit) :
        RecyclerView.ViewHolder(view) {

    /**
     * Stays null until bind runs; the click listener ignores clicks while it is null.
     */
    private var broadcastItem: BroadcastSearch? = null

    init {
        itemView.setOnClickListener {
            broadcastItem?.let { clickCallback(it) }
        }
    }

    companion object {

        fun create(
                parent: ViewGroup,
                clickCallback: (BroadcastSearch) -> Unit
        ): SearchBroadcastItemViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_search_result, parent, false)
            return SearchBroadcastItemViewHolder(view, clickCallback)
        }
    }

    fun bind(data: Hit) {
        broadcastItem = data.data
        // Cleared first because a recycled holder would otherwise keep the previous hit's text
        // when a type helper returns early on a missing field.
        itemView.findViewById<TextView>(R.id.content)?.text = null
        itemView.findViewById<TextView>(R.id.time)?.text = null
        toggleTypes()
        toggleAlpha()
    }

    private fun toggleAlpha() {
        val start = broadcastItem?.startISO
        val onDemand = broadcastItem?.isOnDemand

        broadcastItem?.let {
            if (start == null || onDemand == null) {
                return@let
            }
            // A row is half transparent when the broadcast starts in the future or is not on
            // demand, and fully opaque otherwise. If either value is missing, the alpha is left as
            // it was, possibly from an earlier bind.
            if (start.isAfterNow || !onDemand) {
                itemView.findViewById<ConstraintLayout>(R.id.root_layout)?.alpha = .5f
            } else {
                itemView.findViewById<ConstraintLayout>(R.id.root_layout)?.alpha = 1f
            }
        }
    }

    private fun toggleTypes() {
        when (broadcastItem?.type) {
            ItemType.NEWS.id, ItemType.CONTRIBUTION.id, ItemType.PR.id, ItemType.SPORT.id, ItemType.DJ.id -> broadcastItemContribution()
            ItemType.MUSIC.id -> broadcastItemMusic()
            else -> broadcastItemOther()
        }
    }

    /**
     * Needs both the item title and its broadcast's title; if either is null, the content and time
     * views stay empty.
     */
    private fun broadcastItemContribution() {
        broadcastItem?.let {
            val title = it.title
            val broadcastTitle = broadcastItem?.broadcast?.title
            if (title == null || broadcastTitle == null) return

            setContent(title, R.color.colorPrimaryText, broadcastTitle, R.color.colorPrimaryText, false)
            setTime()
        }
    }

    private fun broadcastItemMusic() {
        broadcastItem?.let {
            val interpreter = it.interpreter
            val musicTitle = it.title
            val broadcastTitle = it.broadcast?.title
            if (interpreter == null || musicTitle == null || broadcastTitle == null) return

            // For example, interpreter "A" and title "B" give "A - B", which setContent then
            // prefixes with a space for the music icon.
            val title = "$interpreter - $musicTitle"
            setContent(title, R.color.colorPrimaryTextTransparent, broadcastTitle,
                    R.color.colorPrimaryText, true)
            // Music rows show only the date, without the HH:mm line.
            setTime(false)
        }
    }

    private fun broadcastItemOther() {
        broadcastItem?.let {
            val musicTitle = it.title
            val broadcastTitle = it.broadcast?.title
            if (musicTitle == null || broadcastTitle == null) return

            setContent(musicTitle, R.color.colorPrimaryText, broadcastTitle, R.color.colorPrimaryText, false)
            setTime()
        }
    }

    private fun setContent(
            title: String,
            resTitleColor: Int,
            subtitle: String,
            resSubtitleColor: Int,
            addMusicIcon: Boolean
    ) {
        val context = itemView.context
        val builder = TypoStringBuilder(context)
        builder.append(if (addMusicIcon) " $title" else title)
                .color(resTitleColor)
                .fontSize(R.dimen.font_size_28)
        if ("" != subtitle) {
            // only add line break if we have a subtitle
            builder.appendEmptyLine()
                    .append(subtitle)
                    .color(resSubtitleColor)
                    .bold()
                    .fontSize(R.dimen.font_size_32)
        }

        val spannableString = builder.build()

        // The leading space added above reserves character 0, which this ImageSpan over the range
        // 0 to 1 draws as the music note.
        if (addMusicIcon) {
            spannableString.setSpan(
                    ImageSpan(context, R.drawable.ic_music_note_yellow_18dp, ImageSpan.ALIGN_BASELINE),
                    0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        itemView.findViewById<TextView>(R.id.content)?.text = spannableString
    }

    /**
     * With withTime true, the view shows the start time, then a blank line, then the abbreviated
     * weekday with day and month, such as "14:05 " above "EE, 3.05.".
     */
    private fun setTime(withTime: Boolean = true) {
        val context = itemView.context

        val builder = TypoStringBuilder(context)
        if (withTime) {
            builder.append(broadcastItem?.startISO?.toString("HH:mm "))
                    .color(R.color.colorPrimaryText)
                    .fontSize(R.dimen.font_size_28)
                    .appendEmptyLine()
        }

        builder.append(broadcastItem?.startISO?.toString("EE, d.MM."))
                .color(R.color.colorPrimaryText)
                .fontSize(R.dimen.font_size_28)
        itemView.findViewById<TextView>(R.id.time)?.text = builder.build()
    }
}
