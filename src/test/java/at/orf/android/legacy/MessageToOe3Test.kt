package at.orf.android.legacy

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.media.MediaRecorder
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.AppTest
import at.orf.android.MainActivity
import at.orf.android.R
import at.orf.android.host.Host
import at.orf.android.legacy.message.MessageToOe3Fragment
import at.orf.android.videotrimmer.TrimVideoUploadActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import java.util.concurrent.TimeUnit

/**
 * DeviceMediaRecorder replaces MediaRecorder for every test in this class, so the recording code
 * under test creates and fills a real file.
 */
@Config(shadows = [MessageToOe3Test.DeviceMediaRecorder::class])
class MessageToOe3Test : AppTest() {

    /** The device's microphone and encoder: prepare opens the output file, a started recording writes audio to it. */
    @Implements(MediaRecorder::class)
    class DeviceMediaRecorder : ShadowMediaRecorder() {
        /**
         * Opening the output path read-write creates the file before recording starts. When the
         * path is a directory the open throws, so super.prepare is never reached; the last step of
         * recordPlayRemoveAndSendARecording relies on this.
         */
        @Implementation
        override fun prepare() {
            RandomAccessFile(outputPath, "rw").close()
            super.prepare()
        }

        /**
         * Start is allowed only after prepare, as on a device, and the check fails in any other
         * state. The 6000 bytes written afterwards, repeating 0 to 6, are the size the sent audio
         * attachment is expected to have.
         */
        @Implementation
        override fun start() {
            check(state == STATE_PREPARED) { "start() in state $state" }
            super.start()
            File(outputPath).writeBytes(ByteArray(6000) { (it % 7).toByte() })
        }
    }

    /** The gallery's media provider: a picked item's file path in its _data column; an item in the cloud has no such column. */
    class GalleryProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * Projection, selection and sort are ignored. A URI registered in galleryFiles yields one
         * row with its path in the _data column; any other URI yields one row with only a display
         * name, so no file path can be read for it.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            galleryFiles[uri.toString()]?.let { MatrixCursor(arrayOf(MediaStore.MediaColumns.DATA)).apply { addRow(arrayOf(it)) } }
                ?: MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("cloud")) }
        /**
         * Only queries are answered; the remaining operations return null or zero rows.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    companion object {
        /**
         * Maps a content URI string to the absolute path of the picked file. Because it lives in
         * the companion, it outlives a single test and is cleared after each one; its size also
         * numbers the next picked item.
         */
        val galleryFiles = mutableMapOf<String, String>()
    }

    /**
     * Set by openMessage and read by view, fragment and the send helpers, so every test calls
     * openMessage first.
     */
    private lateinit var main: MainActivity

    @After
    fun clearGallery() {
        galleryFiles.clear()
    }

    /** A phone with microphone, camera and gallery; MainActivity, then More and the message tile. */
    private fun openMessage(): MessageToOe3Fragment {
        // The package manager reports a microphone and a camera, and it resolves image and video
        // capture to one camera activity and ACTION_PICK on content URIs to one gallery activity,
        // so the intents the form starts have a target.
        val pm = shadowOf(app.packageManager)
        pm.setSystemFeature(PackageManager.FEATURE_MICROPHONE, true)
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        val camera = ComponentName("com.android.camera", "com.android.camera.Camera")
        pm.addActivityIfNotPresent(camera)
        pm.addIntentFilterForActivity(camera, IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            addAction(MediaStore.ACTION_VIDEO_CAPTURE); addCategory(Intent.CATEGORY_DEFAULT)
        })
        val gallery = ComponentName("com.android.gallery", "com.android.gallery.Pick")
        pm.addActivityIfNotPresent(gallery)
        pm.addIntentFilterForActivity(gallery, IntentFilter(Intent.ACTION_PICK).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("content") })
        // As on a phone, the public folders (Pictures, DCIM) lie in the external storage
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        // A fresh app process: no FileProvider roots cached from an earlier test's folders
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        Robolectric.setupContentProvider(GalleryProvider::class.java, MediaStore.AUTHORITY)
        Host.bindMusicService(app)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.more_dest).performClick()
        val title = main.getString(R.string.message_to_oe3)
        lateinit var tile: View
        // Polls for up to 3000 ms until the More list shows a child whose texts contain the tile
        // title. Only laid-out children are searched, so the tile has to be on screen without
        // scrolling. The match is kept in tile for the click below.
        assertTrue(Host.waitUntil(3000) {
            val list = fragment()?.view?.findViewById<RecyclerView>(R.id.recycler_view) ?: return@waitUntil false
            (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { title in texts(it) }?.also { tile = it } != null
        })
        tile.performClick()
        // Navigation is asynchronous, so the form is returned only once it is the primary
        // navigation fragment and resumed.
        assertTrue(Host.waitUntil(3000) { fragment() is MessageToOe3Fragment && fragment()!!.isResumed })
        return fragment() as MessageToOe3Fragment
    }

    /**
     * The fragment of the current navigation destination, null while no destination fragment is
     * set; the nav host itself is asserted present.
     */
    private fun fragment() =
        main.supportFragmentManager.findFragmentById(R.id.my_nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment

    /**
     * Collects the text of every TextView below view, depth first and including EditTexts; other
     * views contribute nothing.
     */
    private fun texts(view: View): List<String> = when {
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun <T : View> view(id: Int): T = main.findViewById(id)

    private fun fill(first: String, last: String, email: String, message: String) {
        view<EditText>(R.id.edtFirstname).setText(first)
        view<EditText>(R.id.edtLastName).setText(last)
        view<EditText>(R.id.edtEmail).setText(email)
        view<EditText>(R.id.edtYourMessage).setText(message)
    }

    /** The text of the dialog on screen, which is then closed with OK. */
    private fun dialogText(): String? {
        // Each call consumes one dialog: after OK it is no longer showing, so a second call
        // returns null until a new dialog appears. The main looper is idled so that whatever the
        // OK click posts runs before the test continues.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog? ?: return null
        if (!dialog.isShowing) return null
        val text = dialog.findViewById<TextView>(R.id.txtMessage)!!.text.toString()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        return text
    }

    /**
     * Returns the number of posts before the click, so the new post, if any, is
     * contactPosts()[before].
     */
    private fun send(): Int {
        val before = backend.contactPosts().size
        view<Button>(R.id.btnSend).performClick()
        return before
    }

    /**
     * A real JPEG of one red colour, 1200 by 900 by default, so thumbnails can be decoded from it.
     */
    private fun jpeg(file: File, width: Int = 1200, height: Int = 900): File {
        file.parentFile!!.mkdirs()
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file
    }

    /**
     * Only the length matters. The file is extended to kb times 1024 bytes, so 80000 kB gives
     * 81,920,000 bytes, and it is not a valid image or video.
     */
    private fun sized(file: File, kb: Long): File {
        file.parentFile!!.mkdirs()
        RandomAccessFile(file, "rw").use { it.setLength(kb * 1024) }
        return file
    }

    /**
     * Valid only after openMessage has pointed the public folders into external storage.
     */
    private val dcim get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)

    /** The user picks [file] (null: an item in the cloud) in the gallery for the add button [button] (image or video). */
    private fun pickFromGallery(button: Int, file: File?) {
        // Position 1 of the chooser list is the gallery entry; position 0 is the camera, as in the
        // camera test. The item URI appends the next number to the pick intent's data, for example
        // /1 on an empty map. A null file is never registered, so the provider answers with the
        // cloud row and the next pick reuses the number.
        view<ImageButton>(button).performClick()
        val chooser = ShadowDialog.getLatestDialog() as AlertDialog
        chooser.findViewById<ListView>(R.id.listView)!!.performItemClick(null, 1, 1)
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        val uri = Uri.withAppendedPath(pick.intent.data, (galleryFiles.size + 1).toString())
        file?.let { galleryFiles[uri.toString()] = it.absolutePath }
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** The trimmer stand-in answers the activity the fragment started. */
    private fun trim() {
        // The trimmer is built with the very intent the form sent and run through setup. Whatever
        // result it has set by then is handed back to MainActivity as the activity result.
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(TrimVideoUploadActivity::class.java.name, request.intent.component?.className)
        val trimmer = Robolectric.buildActivity(TrimVideoUploadActivity::class.java, request.intent).setup().get()
        shadowOf(main).receiveResult(request.intent, shadowOf(trimmer).resultCode, shadowOf(trimmer).resultIntent)
    }

    /**
     * Children with an id are left out, so only the thumbnails added for attachments are returned,
     * in display order.
     */
    private fun thumbnails(scroller: LinearLayout) =
        (0 until scroller.childCount).map { scroller.getChildAt(it) }.filter { it is ImageView && it.id == View.NO_ID }.map { it as ImageView }

    private fun grantAttachmentPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /**
     * Sends a complete form without attachments. It checks the four fields, the absence of files
     * and the user agent of the newest post, then that the message field is emptied and the
     * loading panel hidden.
     */
    @Test
    fun sendPostsTheFormAndClearsTheMessage() {
        openMessage()
        fill("Anna", "Muster", "anna@example.com", "Grüße aus Dornbirn!")
        val before = send()
        // The success toast signals that the send has finished; the post is read only after it.
        assertTrue(Host.waitUntil(5000) { ShadowToast.getTextOfLatestToast() == main.getString(R.string.message_success_send) })

        // before is the count taken just ahead of the click, so this index is the post this send
        // produced.
        val post = backend.contactPosts()[before]
        assertEquals(mapOf("message" to "Grüße aus Dornbirn!", "firstname" to "Anna", "lastname" to "Muster", "email" to "anna@example.com"), post.fields)
        assertEquals(emptyMap<String, Int>(), post.files)
        assertTrue(post.userAgent.startsWith("OE3 App Android - Build Version: 35 - Version: 2.0.10"))
        assertEquals("", view<EditText>(R.id.edtYourMessage).text.toString())
        assertEquals(View.GONE, view<View>(R.id.loadingPanel).visibility)
    }

    @Test
    fun aFailedSendShowsTheErrorDialog() {
        openMessage()
        fill("Anna", "Muster", "anna@example.com", "Hallo")
        // The phone's network fails: every connection goes to a proxy that refuses it
        val refused = ServerSocket(0).use { it.localPort }
        val system = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", refused)))
            override fun connectFailed(uri: URI, address: SocketAddress, e: IOException) {}
        })
        // The default proxy selector is restored in finally even when an assertion fails, so later
        // tests reach the backend again.
        try {
            val before = send()
            // The loading panel shows right after the click and hides once the failed request
            // returns; the dialog is read only after that.
            assertEquals(View.VISIBLE, view<View>(R.id.loadingPanel).visibility)
            assertTrue(Host.waitUntil(5000) { view<View>(R.id.loadingPanel).visibility == View.GONE })
            assertEquals(main.getString(R.string.message_error_send_failed), dialogText())
            assertEquals(before, backend.contactPosts().size)
        } finally {
            ProxySelector.setDefault(system)
        }
        // Unlike after a successful send, the message is kept after a failure.
        assertEquals("Hallo", view<EditText>(R.id.edtYourMessage).text.toString())
    }

    @Test
    fun missingFieldsAndOversizedAttachmentsStopTheSend() {
        openMessage()
        val before = backend.contactPosts().size
        // Each row leaves exactly one field empty or blank, and blank values such as two spaces
        // count as missing. Each failed send shows its own error dialog, which dialogText closes
        // before the next row.
        for ((fields, error) in listOf(
            listOf("Anna", "Muster", "anna@example.com", "  ") to R.string.message_error_empty_message,
            listOf("", "Muster", "anna@example.com", "Hallo") to R.string.message_error_no_firstname,
            listOf("Anna", " ", "anna@example.com", "Hallo") to R.string.message_error_no_lastname,
            listOf("Anna", "Muster", "", "Hallo") to R.string.message_error_email,
        )) {
            fill(fields[0], fields[1], fields[2], fields[3])
            send()
            assertEquals(main.getString(error), dialogText())
        }

        grantAttachmentPermissions()
        // A picked item in the cloud has no file to attach
        pickFromGallery(R.id.btnGetImage, null)
        assertEquals(main.getString(R.string.message_dialog_error_add_image), dialogText())
        pickFromGallery(R.id.btnGetVideo, null)
        assertEquals(main.getString(R.string.message_dialog_error_add_video), dialogText())

        fill("Anna", "Muster", "anna@example.com", "Hallo")
        // An image of 80000 kB is too big
        pickFromGallery(R.id.btnGetImage, sized(File(dcim, "gross.jpg"), 80000))
        // The send stops at the size check, and the oversized image stays attached until it is
        // removed below.
        send()
        assertEquals(main.getString(R.string.message_error_image), dialogText())
        // The last child of the picture row is the newest thumbnail. Tapping it asks to remove the
        // image and the OK in dialogText confirms, so the 80000 kB image is gone before the next
        // step.
        view<LinearLayout>(R.id.llPictureScrollView).let { it.getChildAt(it.childCount - 1).performClick() }
        assertEquals(main.getString(R.string.message_dialog_remove_image), dialogText())

        // So is a video of 80000 kB
        pickFromGallery(R.id.btnGetVideo, sized(File(dcim, "gross.mp4"), 80000))
        // A picked video goes through the trimmer before it is attached.
        trim()
        send()
        assertEquals(main.getString(R.string.message_error_video), dialogText())
        view<LinearLayout>(R.id.llVideoScrollView).let { it.getChildAt(it.childCount - 1).performClick() }
        assertEquals(main.getString(R.string.message_dialog_remove_video), dialogText())

        // Each under its limit, but together over 120000 kB
        pickFromGallery(R.id.btnGetImage, sized(File(dcim, "bild.jpg"), 79999))
        pickFromGallery(R.id.btnGetVideo, sized(File(dcim, "video.mp4"), 40002))
        trim()
        send()
        assertEquals(main.getString(R.string.message_error_totalfilesize), dialogText())

        // Waits 300 ms on a condition that never holds, giving any wrongly started send time to
        // arrive before the count is compared.
        Host.waitUntil(300) { false }
        assertEquals(before, backend.contactPosts().size)
    }

    @Test
    fun recordPlayRemoveAndSendARecording() {
        openMessage()
        // The recording's file; whether it exists shows whether a recording was prepared.
        val audio = File(app.filesDir, "message.aac")
        val record = view<ImageButton>(R.id.btnRecord)
        val play = view<ImageButton>(R.id.btnPlay)
        val remove = view<ImageButton>(R.id.btnRemove)
        assertFalse(play.isEnabled)

        // The microphone permission is asked first; once granted, the recording starts
        record.performClick()
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        // Asking alone doesn't record: the file appears only after the grant is delivered.
        assertFalse(audio.exists())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The grant reaches the form through MainActivity's onRequestPermissionsResult, with the
        // request code the form asked with.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(audio.exists())
        // A second click stops the recording, which enables play and remove.
        record.performClick()
        assertTrue(play.isEnabled)
        assertTrue(remove.isEnabled)

        // Play plays the file back
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.absolutePath), ShadowMediaPlayer.MediaInfo(2000, 0))
        play.performClick()
        ShadowLooper.idleMainLooper()
        // While playing, the button shows the pause drawable; after completion it shows the play
        // drawable again.
        assertEquals(R.drawable.btn_pause_blue, shadowOf(play.drawable).createdFromResId)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(R.drawable.btn_play_blue, shadowOf(play.drawable).createdFromResId)

        // Remove deletes it
        remove.performClick()
        assertFalse(audio.exists())
        assertFalse(play.isEnabled)

        // A new recording stops by itself after 15 seconds, and is a message by itself
        record.performClick()
        assertFalse(play.isEnabled)
        // Idling 15 s of main-looper time runs the delayed stop, which enables play.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS)
        assertTrue(play.isEnabled)
        // The message is empty because the recording alone satisfies the form.
        fill("Anna", "Muster", "anna@example.com", "")
        val before = send()
        assertTrue(Host.waitUntil(5000) { backend.contactPosts().size > before })
        // The attachment is named audio.aac, and its 6000 bytes are what DeviceMediaRecorder.start
        // wrote.
        assertEquals(mapOf("audio.aac" to 6000), backend.contactPosts()[before].files)
        // After a successful send the recording file is deleted and play is disabled again.
        assertTrue(Host.waitUntil(3000) { !audio.exists() && !play.isEnabled })

        // A recording whose file can't be opened doesn't start
        audio.mkdir()
        record.performClick()
        assertFalse(play.isEnabled)
    }

    @Test
    fun cameraGalleryAndVideoAttachmentsShowAndAreSent() {
        openMessage()
        grantAttachmentPermissions()

        // Camera: the camera app writes the picture where the app asked
        view<ImageButton>(R.id.btnGetImage).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<ListView>(R.id.listView)!!.performItemClick(null, 0, 0)
        // Position 0 of the chooser opened just above is the camera, which leads to an image
        // capture request.
        val capture = shadowOf(main).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        val output = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        val photo = jpeg(File(app.cacheDir, "camera.jpg"))
        // The output URI belongs to the app's FileProvider authority. Its path begins with
        // /external/, and the test writes the photo at the rest of that path under external
        // storage, as the camera app would.
        assertEquals("at.orf.android.orfvorarlberg.provider", output.authority)
        photo.copyTo(File(Environment.getExternalStorageDirectory(), output.path!!.removePrefix("/external/")), overwrite = true)
        // The camera result carries no data; the photo is found only through the URI given in
        // EXTRA_OUTPUT.
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null)

        // Gallery: two pictures, and a video through the trimmer
        val berge = jpeg(File(dcim, "berge.jpg"))
        // Kept so that, after the send, the test can check the gallery file was not altered.
        val original = berge.readBytes()
        pickFromGallery(R.id.btnGetImage, berge)
        pickFromGallery(R.id.btnGetImage, jpeg(File(dcim, "see.jpg"), 640, 480))
        pickFromGallery(R.id.btnGetVideo, File(dcim, "clip.mp4").apply { writeBytes(ByteArray(3000) { 1 }) })
        trim()

        val images = view<LinearLayout>(R.id.llPictureScrollView)
        val videos = view<LinearLayout>(R.id.llVideoScrollView)
        val thumbnails = thumbnails(images)
        // Three images: the camera photo and the two gallery pictures.
        assertEquals(3, thumbnails.size)
        assertTrue(thumbnails.all { (it.drawable as BitmapDrawable).bitmap != null })
        assertEquals(1, thumbnails(videos).size)
        // With one video attached, the add-video button is hidden.
        assertEquals(View.GONE, view<View>(R.id.btnGetVideo).visibility)

        // Tapping a thumbnail offers to remove it
        thumbnails[2].performClick()
        // The third thumbnail, tapped above, is see.jpg. Removing it leaves the first two views in
        // place as the same instances.
        assertEquals(main.getString(R.string.message_dialog_remove_image), dialogText())
        assertEquals(thumbnails.take(2), thumbnails(images))

        fill("Anna", "Muster", "anna@example.com", "Fotos vom Ausflug")
        val before = send()
        assertTrue(Host.waitUntil(5000) { ShadowToast.getTextOfLatestToast() == main.getString(R.string.message_success_send) })
        val post = backend.contactPosts()[before]
        // Attachments are named by kind and position: image0 and image1 for the two remaining
        // pictures, and video0 for the clip.
        assertEquals(setOf("image0.jpg", "image1.jpg", "video0.mp4"), post.files.keys)
        // The video arrives with the 3000 bytes clip.mp4 was written with.
        assertEquals(3000, post.files["video0.mp4"])
        assertEquals("Fotos vom Ausflug", post.fields["message"])
        assertTrue("the gallery's picture stays as it was", original.contentEquals(berge.readBytes()))

        // The sent attachments are gone: the next message goes without them
        assertEquals(emptyList<ImageView>(), thumbnails(images) + thumbnails(videos))
        assertEquals(View.VISIBLE, view<View>(R.id.btnGetVideo).visibility)
        fill("Anna", "Muster", "anna@example.com", "Noch etwas")
        send()
        // The second send yields the post at index before + 1, which must carry no files.
        assertTrue(Host.waitUntil(5000) { backend.contactPosts().size > before + 1 })
        assertEquals(emptyMap<String, Int>(), backend.contactPosts()[before + 1].files)
    }
}
