/*
 * Shows the cookie overview screen with three buttons: one opens the detailed cookie settings, one
 * opens the privacy text, and one accepts in a single tap. Settings are read from the injected
 * repository once the view exists and are held in gdprSettings. The accept button writes
 * marketingCookies back and saves them. Each click builds a fresh GdprNavigationController and
 * acts only while the fragment is still attached to an activity.
 */
package at.orf.android.gdpr

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import at.orf.android.R
import org.koin.android.ext.android.inject

class GdprCookiesOverviewFragment : Fragment() {

    /**
     * Assigned in onViewCreated; being lateinit, reading it before then throws.
     */
    lateinit var gdprSettings: GdprSettings
    val gdprRepository by inject<GdprRepository>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_gdpr_cookies_overview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before any click can fire, since the accept handler changes gdprSettings.
        loadSettings()

        requireView().findViewById<Button>(R.id.cookieSettings).setOnClickListener {
            val activity = activity
            if (activity != null) {
                GdprNavigationController(activity).navigateToCookies()
            }
        }

        requireView().findViewById<Button>(R.id.readGdpr).setOnClickListener {
            val activity = activity
            if (activity != null) {
                GdprNavigationController(activity).navigateToReadGdpr()
            }
        }

        requireView().findViewById<Button>(R.id.acceptAllCookiesButton).setOnClickListener {
            val activity = activity
            if (activity != null) {
                // Only marketing is changed; every other field keeps the value read in
                // loadSettings.
                gdprSettings.marketingCookies = true
                // Saved before the main activity starts so the repository already holds the
                // consent.
                saveSetting()
                (activity as GdprActivity).startMainActivity()
            }
        }
    }


    private fun loadSettings() {
        gdprSettings = gdprRepository.getSettings()
    }

    private fun saveSetting() {
        gdprRepository.saveSettings(gdprSettings, true)
    }

    companion object {
        fun create(): GdprCookiesOverviewFragment {
            return GdprCookiesOverviewFragment()
        }
    }



}
