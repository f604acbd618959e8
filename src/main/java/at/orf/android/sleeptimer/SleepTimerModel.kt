/*
 * Holds the sleep timer's target time, on/off flag and chosen option, and writes them to and reads
 * them from a Parcel.
 */
package at.orf.android.sleeptimer

import android.os.Parcel
import android.os.Parcelable

import org.joda.time.DateTime

/**
 * Option codes kept in selectedOption. The fragment maps each code to a radio button and a
 * starting text.
 */
const val MIN_15 = 0
const val MIN_30 = 1
const val MIN_45 = 2
const val MIN_60 = 3

/**
 * By default the timer is off, set to today at 00:15, with the 15-minute option.
 */
class SleepTimerModel(
    var sleepTimerTime: DateTime = DateTime.now()
        .withTime(0, 15, 0, 0),
    var isEnabled: Boolean = false,
    var selectedOption: Int = MIN_15
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The write order must match the reads in createFromParcel. The flag is written as 1 or 0.
        parcel.writeSerializable(sleepTimerTime)
        parcel.writeInt(if(isEnabled)1 else 0)
        parcel.writeInt(selectedOption)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SleepTimerModel> {
        override fun createFromParcel(parcel: Parcel): SleepTimerModel {
            return SleepTimerModel(parcel.readSerializable() as DateTime,parcel.readInt()!=0,parcel.readInt())
        }

        override fun newArray(size: Int): Array<SleepTimerModel?> {
            return arrayOfNulls(size)
        }
    }
}
