/*
 * Lets the user choose whether marketing cookies are allowed and saves that choice. onViewCreated
 * loads the stored settings into the switch, creates the GdprCookies helper, then links the switch
 * to the in-memory gdprSettings. The save paths and the switch listener depend on those first
 * steps. Both save buttons write through the repository, apply the marketing cookie and hand over
 * to GdprActivity.startMainActivity. readGdpr and the info buttons open the privacy text through
 * GdprNavigationController.
 */
package at.orf.android.gdpr

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch

import androidx.fragment.app.Fragment

import at.orf.android.R

import kotlinx.android.synthetic.main.fragment_gdpr_cookie.*

import org.koin.android.ext.android.inject

class GdprCookieFragment : Fragment() {

    val gdprRepository: GdprRepository by inject()
    /**
     * Created in initCookieManager. saveSetting uses it, so it must run after onViewCreated.
     */
    lateinit var gdprCookies: GdprCookies

    companion object {
        fun create(): GdprCookieFragment {
            return GdprCookieFragment()
        }
    }

    /**
     * Holds the working copy of the choice. The switch edits it and it is written only when a save
     * button is pressed.
     */
    lateinit var gdprSettings: GdprSettings

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_gdpr_cookie, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // loadSettings sets the switch before initMarketingCookiesSwitch attaches its listener, so
        // the initial check state does not write back into gdprSettings.
        loadSettings()
        initCookieManager()
        initMarketingCookiesSwitch()

        acceptAllCookiesButton.setOnClickListener {
            val activity = activity

            // Skipped when the fragment is detached. The cast requires GdprActivity as the host,
            // or it throws ClassCastException.
            if (activity != null) {
                // Accepting all overrides the switch: marketingCookies becomes true whatever the
                // switch shows.
                gdprSettings.marketingCookies = true
                saveSetting()
                (activity as GdprActivity).startMainActivity()
            }
        }
        // Saves the value last set by the switch, which is the loaded value if the user never
        // touched it.
        saveButton.setOnClickListener {
            val activity = activity
            if (activity != null) {
                saveSetting()
                (activity as GdprActivity).startMainActivity()
            }
        }
        readGdpr.setOnClickListener {
            val activity = activity
            if (activity != null) {
                GdprNavigationController(activity).navigateToReadGdpr(null)
            }
        }

        infoButton1.setOnClickListener {
            val activity = activity
            if (activity != null) {
                GdprNavigationController(activity).navigateToReadGdpr("https://broadcaster.example/stories/datenschutz-cookies/#notwendigecookies")
            }
        }

        infoButton2.setOnClickListener {
            val activity = activity
            if (activity != null) {
                GdprNavigationController(activity).navigateToReadGdpr("https://broadcaster.example/stories/datenschutz-cookies/#marketingcookies")
            }
        }
    }

    private fun initCookieManager() {
        gdprCookies = GdprCookies(requireActivity())
    }

    private fun loadSettings() {
        gdprSettings = gdprRepository.getSettings()
        marketing_cookies_switch.isChecked = gdprSettings.marketingCookies

    }

    private fun initMarketingCookiesSwitch() {
        // view is non-null here because this is called from onViewCreated.
        val switch = view!!.findViewById<Switch>(R.id.marketing_cookies_switch)
        switch.setOnCheckedChangeListener { _, isChecked ->
            gdprSettings.marketingCookies = isChecked
        }
    }

    private fun saveSetting() {
        gdprRepository.saveSettings(gdprSettings, true)
        // The settings are persisted first, then the cookie is set to match marketingCookies.
        gdprCookies.setMarketingEnabledCookie(gdprSettings.marketingCookies)
    }
}
