/*
 * Shows the first GDPR screen, with buttons for the social media settings, for the privacy text
 * and for an activate option. Settings come from the injected repository when the view is created.
 * The activate button sets social to SOCIAL_ACTIVATED, saves, and moves on to
 * GdprCookiesOverviewFragment, so the consent flow continues on that screen. Every click builds a
 * new GdprNavigationController and does nothing once the fragment has no activity.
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

class GdprOverviewFragment : Fragment() {

    /**
     * Filled by loadSettings in onViewCreated; the activate handler depends on that having
     * happened first.
     */
    lateinit var gdprSettings: GdprSettings
    val gdprRepository by inject<GdprRepository>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_gdpr_overview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadSettings()

        requireView().findViewById<Button>(R.id.socialMediaSettings).setOnClickListener {
            val activity = activity
            if (activity != null) {
                GdprNavigationController(activity).navigateToSocialMedia()
            }
        }

        requireView().findViewById<Button>(R.id.readGdpr).setOnClickListener {
            val activity = activity
            if (activity != null) {
                GdprNavigationController(activity).navigateToReadGdpr()
            }
        }

        requireView().findViewById<Button>(R.id.activateButton).setOnClickListener {
            val activity = activity
            if (activity != null) {
                gdprSettings.social = GdprSettings.SOCIAL_ACTIVATED
                // Saving before navigating matters because the cookie overview reads settings
                // afresh from the repository when its view is created.
                saveSetting()
                GdprNavigationController(activity).navigateToCookiesOverview()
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
        fun create(): GdprOverviewFragment {
            return GdprOverviewFragment()
        }
    }
}
