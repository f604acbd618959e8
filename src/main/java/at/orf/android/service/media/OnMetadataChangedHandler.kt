package at.orf.android.service.media

import android.support.v4.media.session.PlaybackStateCompat
import kotlinx.coroutines.CoroutineScope

// Called when the metadata for the currently playing track changes.
internal class OnMetadataChangedHandler(
  private val playbackState: PlaybackStateCompat, private val callback: MusicService.MediaControllerCallback
) : suspend (CoroutineScope) -> Unit {

  /**
   * Only the notification is refreshed on a metadata change; the player itself is left untouched.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    // The notification is rebuilt from the playback state this handler was created with.
    callback.updateNotification(playbackState)
  }
}
