/*
 * Holds a stream's alias, title, loop stream id and start and end times, and copies it through a
 * Parcel. All five fields are nullable, and each comes back as null when written as null.
 */
package at.orf.android.ondemand.model

import android.os.Parcel
import android.os.Parcelable
import org.joda.time.DateTime

data class Stream(val alias: String?,
                  val title: String?,
                  val loopStreamId: String?,
                  val startISO: DateTime?,
                  val endISO: DateTime?) : Parcelable {

    /**
     * The read order must match writeToParcel field for field; otherwise values land in the wrong
     * fields, for example alias and title swapped.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readSerializable() as DateTime?,
            parcel.readSerializable() as DateTime?
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(alias)
            writeString(title)
            writeString(loopStreamId)
            writeSerializable(startISO)
            writeSerializable(endISO)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion named CREATOR is the static field Android uses to rebuild Stream objects and
     * arrays.
     */
    companion object CREATOR : Parcelable.Creator<Stream> {
        override fun createFromParcel(parcel: Parcel): Stream {
            return Stream(parcel)
        }

        override fun newArray(size: Int): Array<Stream?> {
            return arrayOfNulls(size)
        }
    }
}
