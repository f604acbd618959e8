/*
 * Builds push notifications that open MainActivity with the push's category and URL attached, and
 * posts them. buildNotification first registers a channel named after the category (Android O and
 * later only), then builds a NotificationCompat notification on that channel whose tap action
 * wraps the intent from getMainIntent. showNotification posts an already built notification under
 * the given id. Both paths go through getManager, which fetches the system NotificationManager on
 * first use and caches it in the manager field.
 */
package at.orf.android.push.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import at.orf.android.MainActivity;
import at.orf.android.R;

public class NotificationHelper extends ContextWrapper {

    private static final String TAG = NotificationHelper.class.getName();

    public static final int NOTIFICATION_ID = 2;

    /**
     * Extra keys under which getMainIntent stores the push's category and URL on the launch
     * intent.
     */
    public static final String KEY_CATEGORY = "category";
    public static final String KEY_URL = "url";

    private NotificationManager manager;

    public NotificationHelper(Context base) {
        super(base);
    }

    private void createPushChannel(String category) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The category string is both the channel id and its user-visible name, so each
            // distinct category gets its own channel with high importance, lights and vibration.
            NotificationChannel pushChannel = new NotificationChannel(category, category, NotificationManager.IMPORTANCE_HIGH);
            pushChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            pushChannel.enableLights(true);
            pushChannel.enableVibration(true);
            pushChannel.setLightColor(ContextCompat.getColor(this, R.color.colorPrimary));

            getManager().createNotificationChannel(pushChannel);
        }
    }

    private NotificationManager getManager() {
        // Looks the service up once; later calls reuse the cached instance.
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }

    public void showNotification(int id, Notification notification) {
        getManager().notify(id, notification);
    }

    public Notification buildNotification(String title, String content, String category, String url) {
        // On Android O and later the channel must exist before the builder refers to it by id, so
        // this step comes first.
        createPushChannel(category);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext(), category);
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setColor(ContextCompat.getColor(getBaseContext(), R.color.colorPrimary));
        builder.setSmallIcon(R.drawable.ic_tab_player_selected);
        builder.setAutoCancel(true);
        // Request code 0 plus FLAG_UPDATE_CURRENT means intents that match on component, action
        // and category share one PendingIntent, whose extras are replaced by the newest category
        // and URL.
        builder.setContentIntent(PendingIntent.getActivity(getBaseContext(), 0, getMainIntent(category, url), PendingIntent.FLAG_UPDATE_CURRENT));
        return builder.build();
    }

    public Intent getMainIntent(String category, String url) {
        Intent intent = new Intent(getBaseContext(), MainActivity.class);
        intent.putExtra(KEY_CATEGORY, category);
        intent.putExtra(KEY_URL, url);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // NEW_TASK lets the activity start from a non-activity context, and REORDER_TO_FRONT
        // brings an existing MainActivity instance forward instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }


}
