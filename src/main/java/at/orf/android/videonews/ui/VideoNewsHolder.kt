/*
 * Binds one video news item to a row: title, a date line led by a two-letter day name, and a
 * Glide-loaded image. The click listener is set once per holder and reads whichever item was bound
 * last, so bind must run before any click.
 */
package at.orf.android.videonews.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.R
import at.orf.android.videonews.models.VideoNews
import com.bumptech.glide.Glide

class VideoNewsHolder(view: View, private val clickCallback: (String) -> Unit) :
    RecyclerView.ViewHolder(view) {
    private lateinit var videoNews: VideoNews

    init {
        itemView.setOnClickListener { videoNews.videoUrl?.let { url -> clickCallback(url) } }
    }

    fun bind(videoNews: VideoNews) {
        this.videoNews = videoNews

        setTitle()
        setDate()
        setImage()
    }

    private fun setTitle() {
        itemView.findViewById<TextView>(R.id.title)?.let { it.text = videoNews.title }
    }

    private fun setDate() {
        videoNews.date?.let { date ->
            itemView.findViewById<TextView>(R.id.date)?.let { view ->
                val dayDate = String.format("%s %s", getDayNameWithMaxTwoChars(), date.toString("dd.MM.yyyy"))
                view.text = dayDate
            }
        }
    }

    private fun getDayNameWithMaxTwoChars() : String {
        // "EE" gives the short day name in the default locale; a missing date yields an empty
        // string.
        var dayName = videoNews.date?.toString("EE") ?: ""

        if(dayName.length > 2) {
            dayName = dayName.substring(0, 2)
        }

        return dayName
    }

    private fun setImage() {
        val glide = Glide.with(itemView.context)

        val imageUrl = videoNews.image?.src
        val glideRequest = glide.load(imageUrl)

        // into() replaces any earlier request on this reused view, so a recycled row does not
        // receive a late image for its previous item.
        glideRequest.into(itemView.findViewById<ImageView>(R.id.image))
    }

    companion object {
        fun create(parent: ViewGroup, clickCallback: (String) -> Unit): VideoNewsHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_video_news, parent, false)
            return VideoNewsHolder(view, clickCallback)
        }
    }
}
