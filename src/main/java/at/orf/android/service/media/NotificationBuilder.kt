/*
 * Builds the now-playing notification from a media session token, with one play or pause action.
 * Each call reads the session's current metadata and playback state through a new controller. On
 * Android O and later it first creates the channel if that is missing. The result uses MediaStyle
 * tied to the session, so the system can show the media controls.
 */
package at.orf.android.service.media

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media.session.MediaButtonReceiver

import at.orf.android.R

/**
 * The channel id that every notification built here posts to.
 */
private const val NOW_PLAYING_CHANNEL = "at.orf.android.media.NOW_PLAYING"

/**
 * Helper class to encapsulate code for building notifications.
 */
class NotificationBuilder(private val context: Context) {

    /**
     * Used only to look up and create the notification channel.
     */
    private val platformNotificationManager: NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun buildNotification(sessionToken: MediaSessionCompat.Token): Notification {
        // Channels exist only from API 26 on. The lookup creates the channel once and reuses it on
        // later calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            platformNotificationManager.getNotificationChannel(NOW_PLAYING_CHANNEL) == null) {
            platformNotificationManager.createNotificationChannel(
                NotificationChannel(NOW_PLAYING_CHANNEL, context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW)
            )
        }

        // A new controller per call reads the session's state at this moment, so each rebuild
        // reflects the latest track and state.
        val controller = MediaControllerCompat(context, sessionToken)
        val description = controller.metadata.description
        val state = controller.playbackState.state
        // Buffering shows the pause button too, matching how the player screens treat it as
        // playing.
        val playPauseAction = if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING) {
            NotificationCompat.Action(R.drawable.btn_pause_blue, context.getString(R.string.notification_pause),
                MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PAUSE))
        } else {
            NotificationCompat.Action(R.drawable.btn_play_blue, context.getString(R.string.notification_play),
                MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY))
        }

        // setShowActionsInCompactView(0) refers to the single action added first. setOnlyAlertOnce
        // stops repeated rebuilds from alerting again, and VISIBILITY_PUBLIC shows the full
        // content on the lock screen.
        return NotificationCompat.Builder(context, NOW_PLAYING_CHANNEL)
            .addAction(playPauseAction)
            .setContentIntent(controller.sessionActivity)
            .setContentTitle(description.title)
            .setContentText(description.subtitle)
            .setLargeIcon(description.iconBitmap)
            .setOnlyAlertOnce(true)
            .setSmallIcon(R.drawable.logo)
            .setStyle(MediaStyle().setMediaSession(sessionToken).setShowActionsInCompactView(0))
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()
    }
}
