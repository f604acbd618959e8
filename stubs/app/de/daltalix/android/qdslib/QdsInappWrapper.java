// Stand-in for the measurement vendor's QDS in-app SDK (de.daltalix.android.qdslib), which can't be had: startSession
// records the session (offer, country) with the client ids of the vendor's RequestData instead of sending it.
package de.daltalix.android.qdslib;

import android.content.Context;

import de.daltalix.android.idhashlib.RequestData;

import java.util.Map;

public class QdsInappWrapper {

    public static volatile String offer;
    public static volatile String country;
    public static volatile Map<String, String> clientIds;

    private final Context context;

    public QdsInappWrapper(Context context) {
        this.context = context.getApplicationContext();
    }

    public void startSession(final String offer, final String country) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> ids = new RequestData(context).clientUUIDs;
                synchronized (QdsInappWrapper.class) {
                    QdsInappWrapper.offer = offer;
                    QdsInappWrapper.country = country;
                    QdsInappWrapper.clientIds = ids;
                }
            }
        }, "qds-session").start();
    }
}
