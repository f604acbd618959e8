/*
 * Switches between the GDPR screens inside the activity's container view by replacing whatever
 * fragment is there. Each call builds a new fragment and commits a replace transaction. Every
 * target except the overview is added to the back stack, so Back returns to the previous GDPR
 * screen. When the activity is null, fragmentManager is null and every method does nothing.
 */
package at.orf.android.gdpr

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import at.orf.android.R

class GdprNavigationController(activity: FragmentActivity?) {

    private val containerId: Int = R.id.container

    private val fragmentManager: FragmentManager? = activity?.supportFragmentManager

    /**
     * Navigates to Overview of GDPR settings.
     */
    fun navigateToOverview() {
        val f = GdprOverviewFragment()

        // Unlike the other targets, this replace is not added to the back stack.
        fragmentManager?.beginTransaction()?.replace(containerId, f)?.commit()
    }

    /**
     * Navigates to GdprSocialMediaFragment.
     */
    fun navigateToSocialMedia() {
        val f = GdprSocialMediaFragment()

        fragmentManager
                ?.beginTransaction()
                ?.replace(containerId, f)
                ?.addToBackStack(null)
                ?.commit()
    }

    /**
     * Navigates to GdprCookiesOverviewFragment.
     */
    fun navigateToCookiesOverview() {
        val f = GdprCookiesOverviewFragment()

        fragmentManager
                ?.beginTransaction()
                ?.replace(containerId, f)
                ?.addToBackStack(null)
                ?.commit()

    }

    /**
     * Navigates to GdprCookieFragment.
     */
    fun navigateToCookies() {
        val f = GdprCookieFragment()

        fragmentManager
                ?.beginTransaction()
                ?.replace(containerId, f)
                ?.addToBackStack(null)
                ?.commit()
    }

    /**
     * Navigates to GdprReadFragment.
     */
    @JvmOverloads
    fun navigateToReadGdpr(url: String? = null) {
        // The url, null when the caller omits it, goes to GdprReadFragment.create unchanged;
        // @JvmOverloads lets Java callers leave it out too.
        val f = GdprReadFragment.create(url)

        fragmentManager
                ?.beginTransaction()
                ?.replace(containerId, f)
                ?.addToBackStack(null)
                ?.commit()
    }
}
