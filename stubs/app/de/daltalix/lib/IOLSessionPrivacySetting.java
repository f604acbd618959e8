// Stand-in for the measurement vendor's IOL SDK (de.daltalix.lib), which can't be had: the privacy settings the app uses.
package de.daltalix.lib;

public enum IOLSessionPrivacySetting {
    LIN
}
