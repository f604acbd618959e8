/*
 * Shows one push message as a list row and reports taps on it. The companion create inflates the
 * row layout, and bind stores the message and fills the title, content, formatted date, optional
 * image and arrow. The click listener set up in init hands the most recently bound message to the
 * callback, so bind must run before the row is clicked.
 */
package at.orf.android.push.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import at.orf.android.R
import at.orf.android.push.models.PushMessage

import com.bumptech.glide.Glide

class PushMessageHolder(
    view: View,
    private val clickCallback: (PushMessage) -> Unit
) : RecyclerView.ViewHolder(view) {

    /**
     * Set only by bind; a tap on a row that was never bound would read it uninitialised and throw,
     * since it is lateinit.
     */
    private lateinit var pushMessage: PushMessage

    init {
        // Registered once per holder, but the field is read at click time, so a recycled holder
        // reports the message it was bound to last.
        itemView.setOnClickListener {
            clickCallback(pushMessage)
        }
    }

    fun bind(pushMessage: PushMessage) {
        this.pushMessage = pushMessage
        setTitle()
        setMessage()
        setDate()
        setImage()
        toggleArrow()
    }

    private fun setTitle() {
        itemView.findViewById<TextView>(R.id.title)?.text = pushMessage.title
    }

    private fun setMessage() {
        itemView.findViewById<TextView>(R.id.message)?.text = pushMessage.content
    }

    private fun setDate() {
        // A null creation date sets the text to null and clears the view; otherwise the date is
        // shown as two-digit day, two-digit month and four-digit year.
        val date = pushMessage.creationDate
        itemView.findViewById<TextView>(R.id.date)?.text =
            date?.toString("dd.MM.yyyy")
    }

    private fun toggleArrow() {
        // Both branches set visibility because holders are reused, so a recycled row never keeps
        // the previous message's arrow.
        if (!pushMessage.url.isNullOrEmpty()) {
            itemView.findViewById<ImageView>(R.id.arrow)?.visibility = View.VISIBLE
        } else {
            itemView.findViewById<ImageView>(R.id.arrow)?.visibility = View.GONE
        }
    }

    private fun setImage() {
        // A null or empty imageUrl hides the image view instead of loading; setting visibility in
        // both branches resets recycled rows.
        if (!pushMessage.imageUrl.isNullOrEmpty()) {
            itemView.findViewById<ImageView>(R.id.image)?.visibility = View.VISIBLE
            Glide.with(itemView.context)
                .load(pushMessage.imageUrl)
                .into(itemView.findViewById<ImageView>(R.id.image))
        } else {
            itemView.findViewById<ImageView>(R.id.image)?.visibility = View.GONE
        }
    }

    companion object {
        fun create(
            parent: ViewGroup,
            clickCallback: (PushMessage) -> Unit
        ): PushMessageHolder {
            // attachToRoot is false because RecyclerView adds the row itself, while parent still
            // supplies the layout params.
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.item_push_message, parent, false)
            return PushMessageHolder(view, clickCallback)
        }
    }
}
