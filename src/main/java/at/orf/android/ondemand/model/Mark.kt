/*
 * Holds a mark with a type string, an optional timestamp and an integer offset, and copies it
 * through a Parcel. The parcel constructor reads the three values in the same order writeToParcel
 * writes them.
 */
package at.orf.android.ondemand.model

import android.os.Parcel
import android.os.Parcelable
import org.joda.time.DateTime

data class Mark(val type: String?,
                val timestampISO: DateTime?,
                val timestampOffset: Int) : Parcelable {

    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readSerializable() as DateTime?,
            parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(type)
            // The timestamp is Java-serialized, and a null time round-trips as null.
            writeSerializable(timestampISO)
            writeInt(timestampOffset)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Mark> {
        override fun createFromParcel(parcel: Parcel): Mark {
            return Mark(parcel)
        }

        override fun newArray(size: Int): Array<Mark?> {
            return arrayOfNulls(size)
        }
    }
}
