package at.orf.android.models

import android.os.Parcel
import android.os.Parcelable

/**
 * An image
 */
data class Image(
    val category: String?,
    val copyright: String?,
    val versions: List<ImageVersion>?,
    val text: String?,
    val hashCode: Int = 0,
    val mode: String?,
    val alt: String?
): Parcelable {
    /**
     * Builds an image from a single URL. A non-null url gives one version with width 0 and
     * hashCode 0, while a null url leaves versions null. All other fields are null or 0.
     */
    constructor(url: String?) : this(null, null, if (url != null) {
        listOf(ImageVersion(0, 0, url))
    } else {
        null
    }, null, 0, null, null)

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(category)
        dest.writeString(copyright)
        // The marker keeps a null list apart from an empty one: null writes 0, while an empty list
        // writes 1 followed by a count of 0.
        if (versions != null) {
            dest.writeInt(1)
            dest.writeInt(versions.size)
            for (child in versions) {
                child.writeToParcel(dest, 0)
            }
        } else {
            dest.writeInt(0)
        }
        dest.writeString(text)
        dest.writeInt(hashCode)
        dest.writeString(mode)
        dest.writeString(alt)
    }

    companion object CREATOR : Parcelable.Creator<Image> {
        override fun createFromParcel(source: Parcel): Image {
            val category = source.readString()
            val copyright = source.readString()
            // Reads the count, then exactly that many versions. Each ImageVersion must consume
            // only its own two ints and string for the following text field to line up.
            val versions: ArrayList<ImageVersion>? =
                if (source.readInt() != 0) {
                    val size = source.readInt()
                    val _list = ArrayList<ImageVersion>(size)
                    var _i = 0
                    while (_i < size) {
                        _list.add(ImageVersion.createFromParcel(source))
                        _i++
                    }
                    _list
                } else {
                    null
                }
            val text = source.readString()
            // Restores the stored hashCode property, not one computed by the data class.
            val hashcode = source.readInt()
            val mode = source.readString()
            val alt = source.readString()
            return Image(category, copyright, versions, text, hashcode, mode, alt)
        }

        override fun newArray(size: Int): Array<Image?> {
            return arrayOfNulls(size)
        }
    }
}
