/*
 * Renders one broadcast search hit as a list row. bind stores the hit's broadcast and highlights,
 * clears both text views, fills them by broadcast state, then dims the row by start time and
 * on-demand status. The stored fields are read later by the click listener and every helper, so
 * bind must run before them.
 */
package at.orf.android.search.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView

import at.orf.android.R
import at.orf.android.search.models.BroadcastSearch
import at.orf.android.search.models.Highlights
import at.orf.android.search.models.Hit
import at.orf.android.util.TypoStringBuilder

class SearchBroadcastViewHolder(
    view: View,
    private val clickCallback: ((BroadcastSearch) -> Unit)) : RecyclerView.ViewHolder(view) {

    /**
     * Set by bind and read at click time, so the callback gets the last bound broadcast; a click
     * before any bind does nothing.
     */
    private var broadcast: BroadcastSearch? = null
    /**
     * A non-null title highlight suppresses the subtitle in setContent.
     */
    private var highlights: Highlights? = null

    val SCHEDULED = "S"
    val PLAYING = "P"
    val COMPLETED = "C"

    companion object {
        fun create(parent: ViewGroup, clickCallback: (BroadcastSearch) -> Unit): SearchBroadcastViewHolder {
            // attachToRoot is false because RecyclerView attaches the row itself.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_search_result, parent, false)
            return SearchBroadcastViewHolder(view, clickCallback)
        }
    }

    init {
        itemView.setOnClickListener {
            broadcast?.let { clickCallback(it) }
        }
    }

    fun bind(data: Hit) {
        this.broadcast = data.data
        this.highlights = data.highlights
        // Cleared because rows are recycled; for a state other than S, P or C both views stay
        // empty.
        itemView.findViewById<TextView>(R.id.content)?.text = null
        itemView.findViewById<TextView>(R.id.time)?.text = null
        toggleStates()
        toggleAlpha()
    }

    private fun toggleAlpha() {
        // A started, on-demand broadcast gets 1.0; a future start or isOnDemand false gives 0.5.
        // If startISO or isOnDemand is null, the alpha from the previous bind stays.
        broadcast?.let { data ->
            data.startISO?.let { start ->
                data.isOnDemand?.let { isOnDemand ->
                    if (!start.isAfterNow && isOnDemand) {
                        itemView.findViewById<ConstraintLayout>(R.id.root_layout)?.alpha = 1.0F
                    } else {
                        itemView.findViewById<ConstraintLayout>(R.id.root_layout)?.alpha = 0.5F
                    }
                }
            }
        }
    }

    private fun toggleStates() {
        val state = broadcast?.state
        if (state == COMPLETED || state == PLAYING) {
            broadcastNormal()
        } else if (state == SCHEDULED) {
            broadcastScheduled()
        }
    }

    private fun broadcastNormal() {

        // Nothing is set unless both title and subtitle are non-null.
        broadcast?.title?.let {
            broadcast?.subtitle?.let { subtitle ->
                setContent(it, R.color.colorPrimaryText, subtitle, R.color.colorPrimaryText)
                setTime()
            }
        }
    }

    private fun broadcastScheduled() {

        broadcast?.title?.let {
            broadcast?.subtitle?.let { subtitle ->
                setContent(it, R.color.colorPrimaryText, subtitle, R.color.colorPrimaryText)
                setTime(true)
            }
        }
    }

    private fun setContent(title: String, @ColorRes resSubtitleColor: Int, subtitle: String, @ColorRes resTitleColor: Int) {

        val builder = TypoStringBuilder(itemView.context)
            .append(title).color(resTitleColor).bold()
            .fontSize(R.dimen.font_size_35)
            .fontSize(R.dimen.font_size_32)

        //don't show description if there's a highlight for the showtitle
        if (highlights?.title == null && subtitle != "") {
            // The subtitle is parsed as HTML, reduced to plain text, trimmed and placed after an
            // empty line.
            builder.appendEmptyLine()
                .append(HtmlCompat.fromHtml(subtitle, HtmlCompat.FROM_HTML_MODE_COMPACT).toString().trim())
                .color(resSubtitleColor)
                .fontSize(R.dimen.font_size_24)
        }

        itemView.findViewById<TextView>(R.id.content)?.text = builder.build()
    }

    private fun setTime(scheduled: Boolean = false) {
        // Only the start date is shown, as a short weekday, the unpadded day and the two-digit
        // month.
        val builder = TypoStringBuilder(itemView.context)
            .append(broadcast?.startISO?.toString("EE, d.MM."))
            .color(R.color.colorPrimaryText)
            .fontSize(R.dimen.font_size_28)

        itemView.findViewById<TextView>(R.id.time)?.text = builder.build()
    }
}
