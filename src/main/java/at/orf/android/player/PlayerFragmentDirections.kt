/*
 * Builds the navigation actions leaving the player screen: one to the info screen carrying a title
 * and the current song, and one to the alarm screen with no arguments. Callers use the companion
 * factories. The data class holds the arguments and turns them into a Bundle when navigation asks
 * for them.
 */
package at.orf.android.player

import android.os.Bundle
import android.os.Parcelable

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import at.orf.android.R
import at.orf.android.models.CurrentSong

import java.io.Serializable

class PlayerFragmentDirections private constructor() {
    private data class ActionLiveDestToInfoFragment(val title: String, val currentSong: CurrentSong?) : NavDirections {
        override fun getActionId(): Int = R.id.action_live_dest_to_infoFragment

        override fun getArguments(): Bundle {
            val result = Bundle()
            result.putString("title", title)
            // CurrentSong is stored as Parcelable if it implements it, otherwise as Serializable.
            // A type implementing neither throws when the arguments are read, not when the action
            // is created.
            if (Parcelable::class.java.isAssignableFrom(CurrentSong::class.java)) {
                result.putParcelable("currentSong", currentSong as Parcelable?)
            } else if (Serializable::class.java.isAssignableFrom(CurrentSong::class.java)) {
                result.putSerializable("currentSong", currentSong as Serializable?)
            } else {
                throw UnsupportedOperationException(CurrentSong::class.java.name +
                        " must implement Parcelable or Serializable or must be an Enum.")
            }
            return result
        }
    }

    companion object {
        /**
         * @return A [NavDirections]
         */
        fun actionLiveDestToInfoFragment(title: String, currentSong: CurrentSong?): NavDirections =
            ActionLiveDestToInfoFragment(title, currentSong)

        /**
         * @return A [NavDirections]
         */
        fun actionLiveDestToAlarmDest(): NavDirections = ActionOnlyNavDirections(R.id.action_live_dest_to_alarm_dest)
    }
}
