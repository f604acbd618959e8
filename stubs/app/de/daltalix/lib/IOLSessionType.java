// Stand-in for the measurement vendor's IOL SDK (de.daltalix.lib), which can't be had: the session types the app uses.
package de.daltalix.lib;

public enum IOLSessionType {
    OEWA
}
