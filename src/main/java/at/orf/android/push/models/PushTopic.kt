/*
 * Models a push topic that may hold nested child topics, and makes it Parcelable by hand so a
 * whole topic tree can travel in a Parcel. writeToParcel and createFromParcel walk the fields in
 * the same fixed order, putting an int flag before each nullable non-string value and recursing
 * into children, so the two must always be changed together.
 */
package at.orf.android.push.models

import android.os.Parcel
import android.os.Parcelable

data class PushTopic(val id: String?,
                     val key: String?,
                     val name: String?,
                     val description: String?,
                     var isSubscribed: Boolean?,
                     val parentTopicId: String?,
                     val childTopics: MutableList<PushTopic>?,
                     var isLoading: Boolean = false) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PushTopic> {
            override fun createFromParcel(parcel: Parcel): PushTopic {
                val id: String? = parcel.readString()
                val key: String? = parcel.readString()
                val name: String? = parcel.readString()
                val description: String? = parcel.readString()
                // Reads the presence flag first, then the value: the ints 1,0 give false, while a
                // single 0 gives null.
                val isSubscribed: Boolean? = if (parcel.readInt() != 0) parcel.readInt() != 0 else null
                val parentTopicId: String? = parcel.readString()
                // Children were written inline right after the count, so each recursive call
                // consumes one whole child, including its own descendants, before the next is
                // read.
                val childTopics: MutableList<PushTopic>? = if (parcel.readInt() != 0) {
                    val list = mutableListOf<PushTopic>()
                    val childrenCount: Int = parcel.readInt()
                    for (it in 0 until childrenCount) {
                        val childTopic = createFromParcel(parcel)
                        list.add(childTopic)
                    }

                    list
                } else null
                // isLoading is parcelled as well, so a topic that was mid-request keeps that flag
                // after being restored.
                val isLoading: Boolean = parcel.readInt() != 0
                return PushTopic(id, key, name, description, isSubscribed, parentTopicId, childTopics, isLoading)
            }

            override fun newArray(size: Int): Array<PushTopic?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.id)
        dest.writeString(this.key)
        dest.writeString(this.name)
        dest.writeString(this.description)
        if (this.isSubscribed != null) {
            dest.writeInt(1)
            dest.writeInt(if (this.isSubscribed == true) 1 else 0)
        } else {
            dest.writeInt(0)
        }
        dest.writeString(this.parentTopicId)

        // Writes 0 for a null list but 1 followed by size 0 for an empty one, so null and empty
        // stay distinct after the round trip.
        if (this.childTopics != null) {
            dest.writeInt(1)
            dest.writeInt(this.childTopics.size)

            this.childTopics.forEach { childTopic ->
                childTopic.writeToParcel(dest, 0)
            }
        } else {
            dest.writeInt(0)
        }
        dest.writeInt(if (this.isLoading) 1 else 0)
    }

}

const val BREAKING_NEWS = "breakingNews"
const val KEY_LIVETICKER = "Liveticker"
const val KEY_WEATHER = "Wetter"
const val KEY_ZODIAK = "Horoskop"
const val KOMPAKT = "kompakt"
const val KOMPAKT_SUEDTIROL = "suedtirol"
