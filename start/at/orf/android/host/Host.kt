// The Android host's part that Robolectric leaves out, for the start and the tests: the stand-in backend on
// 127.0.0.1 with the setting pointing the app at it, binding MusicService for a MediaBrowser, a device's audio
// decoder, time passing on the main looper, and screenshots.
package at.orf.android.host

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Looper
import androidx.media.MediaBrowserServiceCompat
import at.orf.android.service.media.MusicService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import stubs.backend.StubBackend
import java.io.File
import java.time.Duration

object Host {

    /**
     * Started once per sandbox, on first use.
     */
    private val started: StubBackend by lazy { StubBackend.start(0) }

    /** The stand-in backend, with the setting pointing at it (each Robolectric sandbox has one of its own). */
    val backend: StubBackend get() = started.also { System.setProperty("radio.backend", it.baseUrl()) }

    /** Binds MusicService for the app's MediaBrowser as the system would, with an AAC/MP3 decoder on the device. */
    fun bindMusicService(app: Application): ServiceController<MusicService> {
        // Added before the service is created, so a player asking for an AAC or MP3 decoder finds
        // one.
        addAudioDecoders()
        val service = Robolectric.buildService(MusicService::class.java).create()
        // A bindService for MusicService's component gets this binder. onBind with
        // SERVICE_INTERFACE gives the MediaBrowserServiceCompat binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MusicService::class.java),
            service.get().onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE))
        )
        return service
    }

    private fun addAudioDecoders() {
        for ((name, mime) in listOf("c2.android.aac.decoder" to MediaFormat.MIMETYPE_AUDIO_AAC, "c2.android.mp3.decoder" to MediaFormat.MIMETYPE_AUDIO_MPEG)) {
            ShadowMediaCodecList.addCodec(
                MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) })
                        .setProfileLevels(arrayOf<MediaCodecInfo.CodecProfileLevel>())
                        .build())
                    .build()
            )
            // The decoder copies input to output unchanged, as many bytes as fit in both. For
            // example, 700 bytes in and 1024 free give 700 out.
            ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(1024, 1024) { input, output -> output.put(ByteArray(minOf(input.remaining(), output.remaining())).also { input.get(it) }) })
        }
    }

    /**
     * Lets the main looper run and real time pass until [condition] holds; false after [timeoutMs]. With [clock], the
     * device's clock passes along with real time, as ExoPlayer's playback thread needs.
     */
    fun waitUntil(timeoutMs: Long = 15000, clock: Boolean = false, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        var last = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            val now = System.currentTimeMillis()
            // With clock, the looper's clock moves by the real time since the last pass, about 25
            // ms plus work. Without it, only tasks already due run and the clock stands still.
            if (clock) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last)) else shadowOf(Looper.getMainLooper()).idle()
            last = now
            // Checked after idling, so work posted by the last pass has already run.
            if (condition()) return true
            // The pause lets background threads make progress between passes.
            Thread.sleep(25)
        }
        return false
    }

    fun screenshot(activity: Activity, file: File): File {
        val view = activity.window.decorView
        // The view must be laid out. A width or height of 0 makes createBitmap throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile.mkdirs()
        // An existing file is overwritten. PNG ignores the quality of 100.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
