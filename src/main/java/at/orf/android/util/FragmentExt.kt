/*
 * Extension functions that show a short Snackbar from a fragment, anchored to the activity's
 * R.id.my_nav_host_fragment view: one for a missing network and one for a denied permission.
 */
package at.orf.android.util

import android.view.View
import androidx.fragment.app.Fragment
import at.orf.android.R
import com.google.android.material.snackbar.Snackbar

fun Fragment.networkError() {
    // Nothing is shown when the fragment is not attached to an activity, since `activity` is then
    // null.
    activity?.let {
        val view = it.findViewById<View>(R.id.my_nav_host_fragment)
        val snackbar = Snackbar.make(view, it.resources.getString(R.string.no_network), Snackbar.LENGTH_SHORT)
        snackbar.show()
    }
}

fun Fragment.permissionDenied() {
    activity?.let {
        val view = it.findViewById<View>(R.id.my_nav_host_fragment)
        val snackbar = Snackbar.make(view, it.resources.getString(R.string.permission_denied), Snackbar.LENGTH_SHORT)
        snackbar.show()
    }
}
