/*
 * Holds an optional broadcast, an optional broadcast item and a forced flag, and derives the
 * title, interpreter, subtitle and image URLs from them once, in the initializer. Only the
 * broadcast, the item and the flag go into a parcel. The derived fields are rebuilt by the
 * constructor when createFromParcel recreates the object. writeToParcel and createFromParcel must
 * keep the same order: a presence marker and the broadcast, a presence marker and the item, then
 * the flag.
 */
package at.orf.android.models

import android.os.Parcel
import android.os.Parcelable
import at.orf.android.ondemand.model.Broadcast
import at.orf.android.ondemand.model.BroadcastItem
import at.orf.android.util.stripHTML

/**
 * A class holding the current song information
 */
class CurrentSong(val broadcast: Broadcast?, val item: BroadcastItem?, val forced: Boolean): Parcelable {

    var title: String?
    var interpreter: String?
    var subtitle: String?
    var itemImageUrl: String?
    var moderatorImageUrl: String?

    init {
        title = item?.title
        interpreter = item?.interpreter
        subtitle = item?.subtitle
        // Uses the last entry in the versions of the item's first image. The result is null if the
        // item, its images or that image's versions are null.
        itemImageUrl = item?.images?.firstOrNull()?.versions?.last()?.path
        // The moderator image is the first broadcast image whose category is "imgmod".
        moderatorImageUrl = broadcast?.images?.firstOrNull { it.category == "imgmod" }?.versions?.last()?.path

        // Without an interpreter, fall back to the subtitle as plain text
        if (interpreter.isNullOrEmpty() && !title.isNullOrEmpty() && !subtitle.isNullOrEmpty()) {
            // Only applies when both title and subtitle are non-empty, so a song with no title
            // keeps an empty interpreter.
            interpreter = subtitle?.stripHTML()
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // A leading 1 or 0 tells createFromParcel whether a nested object follows, so a null
        // broadcast or item writes nothing else.
        if(broadcast != null) {
            dest.writeInt(1)
            broadcast.writeToParcel(dest, 0)
        } else {
            dest.writeInt(0)
        }
        if(item != null) {
            dest.writeInt(1)
            item.writeToParcel(dest, 0)
        } else {
            dest.writeInt(0)
        }
        dest.writeInt(if(forced) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<CurrentSong> {
        override fun createFromParcel(source: Parcel): CurrentSong {
            // Reads must mirror writeToParcel exactly, because each nested CREATOR reads its
            // fields straight from the shared parcel position.
            val broadcast = if(source.readInt() != 0) {
                Broadcast.CREATOR.createFromParcel(source)
            } else {
                null
            }
            val item = if(source.readInt() != 0) {
                BroadcastItem.CREATOR.createFromParcel(source)
            } else {
                null
            }
            return CurrentSong(broadcast, item, source.readInt() != 0)
        }

        override fun newArray(size: Int): Array<CurrentSong?> {
            return arrayOfNulls(size)
        }
    }
}
