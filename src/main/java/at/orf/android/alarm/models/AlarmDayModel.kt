/*
 * Parcelable pair of a day index and an on/off flag, written and read field by field.
 */
package at.orf.android.alarm.models

import android.os.Parcel
import android.os.Parcelable

class AlarmDayModel(
    val day: Int,
    var enabled: Boolean
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(day)
        // The flag travels as an int, 1 or 0; any non-zero value reads back as true.
        parcel.writeInt(if (enabled) 1 else 0)
    }

    class Creator : Parcelable.Creator<AlarmDayModel> {
        override fun createFromParcel(parcel: Parcel): AlarmDayModel {
            // Reads must follow the write order: day first, then flag.
            return AlarmDayModel(parcel.readInt(), parcel.readInt() != 0)
        }

        override fun newArray(size: Int): Array<AlarmDayModel?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AlarmDayModel> = Creator()
    }
}
