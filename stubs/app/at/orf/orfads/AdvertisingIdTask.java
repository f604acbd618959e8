// Stand-in for AdvertisingIdTask of ORF's own ads library (at.orf.orfads), which can't be had: asks Play services'
// AdvertisingIdClient for the advertising id off the main thread and answers the listener on the main thread
// (id null where the device has none or the lookup fails).
package at.orf.orfads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class AdvertisingIdTask {

    public interface OnAdvertisingIdFinished {
        void onAdvertisingIdFinished(AdvertisingInfo advertisingInfo);
    }

    private final Context context;
    private final OnAdvertisingIdFinished listener;

    public AdvertisingIdTask(Context context, OnAdvertisingIdFinished listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public void execute() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String advertId;
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    advertId = info != null ? info.getId() : null;
                } catch (Exception e) {
                    advertId = null;
                }
                final AdvertisingInfo advertisingInfo = new AdvertisingInfo(advertId);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdvertisingIdFinished(advertisingInfo);
                    }
                });
            }
        }, "AdvertisingIdTask").start();
    }
}
