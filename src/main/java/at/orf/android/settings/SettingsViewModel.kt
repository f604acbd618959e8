/*
 * Exposes the stored settings to the UI and hands auto-play changes to the repository, which saves
 * them.
 */
package at.orf.android.settings

import androidx.lifecycle.ViewModel

import at.orf.android.settings.repository.SettingsRepository

class SettingsViewModel(private val settingsRepository: SettingsRepository) : ViewModel() {

    /**
     * Read once, when the view model is created.
     */
    val settings = settingsRepository.getSetting()

    fun enableAutoPlay(enabled: Boolean) {
        return settingsRepository.enableAutoPlay(enabled)
    }

}
