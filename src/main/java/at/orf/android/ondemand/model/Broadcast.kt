/*
 * Holds one broadcast's metadata, schedule times and nested images, items, streams and marks, and
 * lets Android pass it between components as a Parcelable. The private constructor and
 * writeToParcel are a matched pair: fields are read back in exactly the order they are written, so
 * any change to one must be mirrored in the other. Each nullable list goes into the parcel as a
 * presence flag, then a count, then its elements.
 */
package at.orf.android.ondemand.model

import android.os.Parcel
import android.os.Parcelable
import at.orf.android.models.Image
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

data class Broadcast(
        val id: Int,
        val broadcastDay: Int,
        val programKey: String?,
        val title: String?,
        val subtitle: String?,
        val description: String?,
        val isOnDemand: Boolean,
        val startISO: DateTime?,
        val endISO: DateTime?,
        val niceTimeISO: DateTime?,
        var selected: Boolean,
        val programTitle: String?,
        val images: List<Image>?,
        var items: List<BroadcastItem>?,
        val streams: List<Stream>?,
        val marks: List<Mark>?,
        val pressRelease: String?,
        val moderator: String?,
        val akm: String?
        ) : Parcelable {
    /**
     * Both times are parsed with the same pattern and default date, so end minus start equals the
     * duration. For example, "01:30:00" gives an end 90 minutes after the start. A null duration
     * leaves both times null. The entry is always marked on-demand and selected.
     */
    constructor(title: String?, duration: String?) : this(
            0,
            0,
            null,
            title,
            null,
            null,
            true,
            if (duration != null) DateTimeFormat.forPattern("HH:mm:ss").parseDateTime("00:00:00") else null,
            if (duration != null) DateTimeFormat.forPattern("HH:mm:ss").parseDateTime(duration) else null,
            null,
            true,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null
    )

    /**
     * The list arguments read a flag first, and only if it is non-zero do they read a count and
     * that many elements. Because of this, the reads must stay in the same sequence as the writes.
     */
    private constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readInt(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readInt() != 0,
            parcel.readSerializable() as DateTime?,
            parcel.readSerializable() as DateTime?,
            parcel.readSerializable() as DateTime?,
            parcel.readInt() != 0,
            parcel.readString(),
            if (parcel.readInt() != 0) Array(parcel.readInt(), {_ -> Image.CREATOR.createFromParcel(parcel)}).toList() else null,
            if (parcel.readInt() != 0) Array(parcel.readInt(), {_ -> BroadcastItem.CREATOR.createFromParcel(parcel)}).toList() else null,
            if (parcel.readInt() != 0) Array(parcel.readInt(), {_ -> Stream.CREATOR.createFromParcel(parcel)}).toList() else null,
            if (parcel.readInt() != 0) Array(parcel.readInt(), {_ -> Mark.CREATOR.createFromParcel(parcel)}).toList() else null,
            parcel.readString(),
            parcel.readString(),
            parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(broadcastDay)
        parcel.writeString(programKey)
        parcel.writeString(title)
        parcel.writeString(subtitle)
        parcel.writeString(description)
        // Booleans travel as 1 or 0 and are restored with != 0.
        parcel.writeInt(if (isOnDemand) 1 else 0)
        parcel.writeSerializable(startISO)
        parcel.writeSerializable(endISO)
        parcel.writeSerializable(niceTimeISO)
        parcel.writeInt(if (selected) 1 else 0)
        parcel.writeString(programTitle)
        // The leading 1 or 0 keeps a null list distinct from an empty one, which would be written
        // as 1 followed by a size of 0.
        if (images != null) {
            parcel.writeInt(1)
            parcel.writeInt(images.size)
            images.forEach({ it.writeToParcel(parcel, 0) })
        } else {
            parcel.writeInt(0)
        }
        if (items != null) {
            parcel.writeInt(1)
            // `items` is a var, so the null check above cannot smart-cast it, which is why `!!` is
            // used here.
            parcel.writeInt(items!!.size)
            items!!.forEach({ it.writeToParcel(parcel, 0) })
        } else {
            parcel.writeInt(0)
        }
        if (streams != null) {
            parcel.writeInt(1)
            parcel.writeInt(streams.size)
            streams.forEach { stream -> stream.writeToParcel(parcel, 0) }
        } else {
            parcel.writeInt(0)
        }
        if (marks != null) {
            parcel.writeInt(1)
            parcel.writeInt(marks.size)
            marks.forEach { mark -> mark.writeToParcel(parcel, 0) }
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(pressRelease)
        parcel.writeString(moderator)
        parcel.writeString(akm)
    }

    /**
     * Returning 0 declares that the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up the creator through the static field named CREATOR, so this companion's
     * name must stay as it is.
     */
    companion object CREATOR : Parcelable.Creator<Broadcast> {
        override fun createFromParcel(parcel: Parcel): Broadcast {
            return Broadcast(parcel)
        }

        override fun newArray(size: Int): Array<Broadcast?> {
            return arrayOfNulls(size)
        }
    }
}
