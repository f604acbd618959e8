/*
 * Pairs a numeric id with a BroadcastItem. It is parcelled by writing the id and then handing the
 * same parcel to the item's own writeToParcel.
 */
package at.orf.android.favorites.model

import android.os.Parcel
import android.os.Parcelable

import at.orf.android.ondemand.model.BroadcastItem

data class FavoriteSong(val id: Int, val broadcastItem: BroadcastItem) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        broadcastItem.writeToParcel(parcel, 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FavoriteSong> {
        override fun createFromParcel(parcel: Parcel): FavoriteSong {
            // Reads must follow the write order: the id first, then the item's fields.
            return FavoriteSong(parcel.readInt(), BroadcastItem.CREATOR.createFromParcel(parcel))
        }

        override fun newArray(size: Int): Array<FavoriteSong?> {
            return arrayOfNulls(size)
        }

    }
}
