/*
 * Remembers the last path it was given and logs that path as an Appeared view event on the OEWA
 * session of the IOL library.
 */
package at.orf.android.oe3.oewa

import de.daltalix.lib.IOLSession
import de.daltalix.lib.IOLSessionType
import de.daltalix.lib.IOLViewEvent

class OewaTracker {
    var previousPath: String = ""
        private set

    fun trackCategory(path: String) {
        previousPath = path
        IOLSession.getSessionForType(IOLSessionType.OEWA)
                .logEvent(IOLViewEvent(IOLViewEvent.IOLViewEventType.Appeared, path, null))
    }
}
