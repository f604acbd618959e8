/*
 * Lets the user pick a social-media setting with a radio group. Stored settings are loaded and the
 * matching button is checked before the listener is attached, so that initial check does not pass
 * through it. Later changes copy the tapped button's tag into gdprSettings.social. Save persists
 * the settings with the current date, applies the choice through GdprCookies and moves on to the
 * cookies overview.
 */
package at.orf.android.gdpr

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioGroup
import androidx.fragment.app.Fragment
import at.orf.android.R
import org.koin.android.ext.android.inject

class GdprSocialMediaFragment : Fragment() {

    companion object {
        fun create() = GdprSocialMediaFragment()
    }

    val gdprRepository: GdprRepository by inject()
    /**
     * Set in loadSettings; the listener and saveSetting both need it initialised first.
     */
    lateinit var gdprSettings: GdprSettings
    lateinit var gdprCookies: GdprCookies

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_gdpr_social_media, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadSettings()
        initCookieManager()
        initRadioGroupListener()

        requireView().findViewById<Button>(R.id.saveButton).setOnClickListener {
            saveSetting()
            // The activity is null when the fragment is detached, and navigation is skipped in
            // that case.
            activity?.let { GdprNavigationController(it).navigateToCookiesOverview() }
        }
    }

    private fun initCookieManager() {
        gdprCookies = GdprCookies(requireActivity())
    }

    private fun loadSettings() {
        gdprSettings = gdprRepository.getSettings()

        // A value outside the three constants leaves no button checked.
        when (gdprSettings.social) {
            GdprSettings.SOCIAL_ACTIVATED -> {
                requireView().findViewById<RadioGroup>(R.id.gdpr_radio_group).check(R.id.activated)
            }
            GdprSettings.SOCIAL_ONLY_ONCE -> {
                requireView().findViewById<RadioGroup>(R.id.gdpr_radio_group).check(R.id.only_once)
            }
            GdprSettings.SOCIAL_DEACTIVATED -> {
                requireView().findViewById<RadioGroup>(R.id.gdpr_radio_group).check(R.id.deactivated)
            }
        }
    }

    private fun initRadioGroupListener() {

        // Each radio button's tag holds the numeric social setting it stands for
        requireView().findViewById<RadioGroup>(R.id.gdpr_radio_group).setOnCheckedChangeListener { radioGroup, viewId ->
            gdprSettings.social = radioGroup.findViewById<View>(viewId).tag.toString().toInt()
        }
    }

    private fun saveSetting() {
        // Passing true stamps savedAt, so hasSaveData reports true afterwards.
        gdprRepository.saveSettings(gdprSettings, true)
        gdprCookies.setSocialMediaCookie(gdprSettings.social)
    }
}
