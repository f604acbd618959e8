/*
 * Stores one size variant of an image as a width, a hashCode and an optional path. It is parcelled
 * as two ints and then a string, and createFromParcel reads them back in that order.
 */
package at.orf.android.models

import android.os.Parcel
import android.os.Parcelable

/**
 * An image version
 */
data class ImageVersion(
    val width: Int,
    val hashCode: Int,
    val path: String?) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Image writes its versions with this method, so the field order here fixes Image's parcel
     * layout too.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(width)
        dest.writeInt(hashCode)
        dest.writeString(path)
    }

    companion object CREATOR : Parcelable.Creator<ImageVersion> {
        override fun createFromParcel(source: Parcel): ImageVersion {
            val width = source.readInt()
            val hashCode = source.readInt()
            val path = source.readString()
            return ImageVersion(width, hashCode, path)
        }

        override fun newArray(size: Int): Array<ImageVersion?> {
            return arrayOfNulls(size)
        }
    }
}
