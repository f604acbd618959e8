// Stand-in for the measurement vendor's IOL SDK (de.daltalix.lib), which can't be had: one session per type that
// keeps its offer id and privacy setting and records each logged view event instead of sending it.
package de.daltalix.lib;

import android.content.Context;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class IOLSession {

    private static final Map<IOLSessionType, IOLSession> SESSIONS = new EnumMap<>(IOLSessionType.class);

    private String offerIdentifier;
    private IOLSessionPrivacySetting privacySetting;
    private final List<IOLViewEvent> loggedEvents = new ArrayList<>();

    public static synchronized IOLSession getSessionForType(IOLSessionType type) {
        IOLSession session = SESSIONS.get(type);
        if (session == null) {
            session = new IOLSession();
            SESSIONS.put(type, session);
        }
        return session;
    }

    public void initIOLSession(Context context, String offerIdentifier, boolean debugMode, IOLSessionPrivacySetting privacySetting) {
        this.offerIdentifier = offerIdentifier;
        this.privacySetting = privacySetting;
        loggedEvents.clear();
    }

    public void logEvent(IOLViewEvent event) {
        if (offerIdentifier != null) {
            loggedEvents.add(event);
        }
    }

    public String getOfferIdentifier() {
        return offerIdentifier;
    }

    public IOLSessionPrivacySetting getPrivacySetting() {
        return privacySetting;
    }

    public List<IOLViewEvent> getLoggedEvents() {
        return loggedEvents;
    }
}
