/*
 * Holds one broadcast item and carries it between Android components through a Parcel. The parcel
 * constructor reads the values in exactly the order writeToParcel writes them, so adding, removing
 * or reordering a field means changing both in step. A second constructor builds a podcast-type
 * item from a title, subtitle and optional image URL. The itemType extension turns the stored type
 * string back into an ItemType.
 */
package at.orf.android.ondemand.model

import android.os.Parcel
import android.os.Parcelable
import at.orf.android.models.Image
import org.joda.time.DateTime

/**
 * Class represent Broadcast item
 */
data class BroadcastItem(val id: Int,
                         val broadcastDay: Int,
                         val programKey: String?,
                         val title: String?,
                         val subtitle: String?,
                         val description: String?,
                         val isOnDemand: Boolean,
                         val startISO: DateTime?,
                         val endISO: DateTime?,
                         val niceTimeISO: DateTime?,
                         val selected: Boolean,
                         val programTitle: String?,
                         val images: List<Image>?,
                         val type: String?,
                         val interpreter: String?,
                         val duration: Int,
                         var isPlaying: Boolean,
                         var isFavorite: Boolean) : Parcelable {

    /**
     * Builds an item with id and broadcast day 0, marked on demand and selected, not playing or
     * favorite, with type POD; images holds one Image only when imageUrl is non-null, so a null
     * URL gives a null list.
     */
    constructor (title: String?, subtitle: String?, imageUrl: String?) : this(0,
            0, null, title, subtitle, null,
            true, null, null, null, true,
            null, if (imageUrl != null) listOf(Image(imageUrl)) else null,
            ItemType.POD.id, null, 0, false, false)

    /**
     * Booleans come back from ints, where any nonzero value counts as true.
     */
    constructor(parcel: Parcel) : this(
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
            if (parcel.readInt() != 0) ArrayList<Image>().apply {
                // Runs only after the presence flag read 1; the next int is the list size,
                // followed by that many images.
                val size = parcel.readInt()
                repeat(size) {
                    add(Image.CREATOR.createFromParcel(parcel))
                }
            } else null,
            parcel.readString(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readInt() != 0,
            parcel.readInt() != 0
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeInt(id)
            writeInt(broadcastDay)
            writeString(programKey)
            writeString(title)
            writeString(subtitle)
            writeString(description)
            writeInt(if (isOnDemand) 1 else 0)
            // DateTime values go through Java serialization, and a null time is written and read
            // back as null.
            writeSerializable(startISO)
            writeSerializable(endISO)
            writeSerializable(niceTimeISO)
            writeInt(if (selected) 1 else 0)
            writeString(programTitle)
            // Writing flag 1, then the count, then each image, or a single 0 for a null list, lets
            // the reader tell null from empty; for example, an empty list writes 1 then 0.
            if (images != null) {
                writeInt(1)
                writeInt(images.size)
                images.forEach { it.writeToParcel(this, 0) }
            } else writeInt(0)
            writeString(type)
            writeString(interpreter)
            writeInt(duration)
            writeInt(if (isPlaying) 1 else 0)
            writeInt(if (isFavorite) 1 else 0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR exposes it as the static field that Android's Parcelable
     * machinery looks up to rebuild items.
     */
    companion object CREATOR : Parcelable.Creator<BroadcastItem> {
        override fun createFromParcel(parcel: Parcel): BroadcastItem {
            return BroadcastItem(parcel)
        }

        override fun newArray(size: Int): Array<BroadcastItem?> {
            return arrayOfNulls(size)
        }
    }
}

/**
 * Uses single, so a type with no matching ItemType id throws NoSuchElementException; for example,
 * "NV" gives TRAFFIC, while a null type matches no id and throws.
 */
val BroadcastItem.itemType: ItemType
    get() = ItemType.values().single { it.id == type }
