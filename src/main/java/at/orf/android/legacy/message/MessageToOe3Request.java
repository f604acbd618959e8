/*
 * Sends a listener message to the contact endpoint as one multipart form POST, together with
 * optional sender details and audio, image and video attachments. The constructor stores every
 * input and creates its own OkHttpClient; loadDataFromNetwork then assembles the body, performs
 * the call synchronously and reports success as a Boolean. Images are downsampled and re-encoded
 * as JPEG into temporary files before upload, while audio and video files are sent as they are.
 * Because execute() blocks, the call has to run off the Android main thread.
 */
package at.orf.android.legacy.message;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import at.orf.android.legacy.Constants;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MessageToOe3Request {

    private final OkHttpClient client;
    /**
     * versionCode and versionName only feed the User-Agent header; the constructor always
     * overwrites these defaults.
     */
    private int versionCode = -1;
    private String versionName = "undefined";
    private String message;
    private String email;
    private String pushId;
    private String userId;
    private String audioPath;
    private boolean sendError = false;
    private String firstname;
    private String lastname;
    private ArrayList<String> caputredImages;
    private ArrayList<String> capturedVideos;
    private String cmsId;
    private String accessToken;

    private Context context = null;

    /**
     * Arguments are stored as given and the lists are kept by reference, so changes made to them
     * before loadDataFromNetwork reach the upload; message, firstname and lastname are always
     * sent, while a null for the other values leaves their part out.
     */
    public MessageToOe3Request(int versionCode, String versionName, String message, String firstname, String lastname, String email,
                               String userId, String cmsId, String accessToken, String audioPath, ArrayList<String> caputredImages, ArrayList<String> capturedVideos) {
        this.client = new OkHttpClient();
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.message = message;
        this.email = email;
        this.userId = userId;
        this.audioPath = audioPath;
        this.firstname = firstname;
        this.lastname = lastname;
        this.caputredImages = caputredImages;
        this.capturedVideos = capturedVideos;
        this.cmsId = cmsId;
        this.accessToken = accessToken;

        appendPushId();
    }

    private void appendPushId() {
    }

    /**
     * Returns true only when the HTTP status is successful and the body text contains "OK"; an
     * unsuccessful status, a body without "OK", or any exception while reading files or talking to
     * the network yields false, never null.
     */
    public Boolean loadDataFromNetwork() {

        try {
            MultipartBody.Builder builder = new MultipartBody.Builder();
            // Parts are added with explicit Content-Disposition headers, and a null media type
            // adds the text parts without a Content-Type header.
            builder.setType(MediaType.parse("multipart/form-data"));
            builder.addPart(Headers.of("Content-Disposition", "form-data; name=\"message\""), RequestBody.create(null, message));
            builder.addPart(Headers.of("Content-Disposition", "form-data; name=\"firstname\""), RequestBody.create(null, firstname));
            builder.addPart(Headers.of("Content-Disposition", "form-data; name=\"lastname\""), RequestBody.create(null, lastname));
            // Field names go out exactly as written, including the casing of "cmsid" and
            // "AccessToken".
            if (email != null) {
                builder.addPart(Headers.of("Content-Disposition", "form-data; name=\"email\""), RequestBody.create(null, email));
            }
            if (userId != null) {
                builder.addPart(Headers.of("Content-Disposition", "form-data; name=\"userId\""), RequestBody.create(null, userId));
            }
            if (pushId != null) {
                builder.addPart(Headers.of("Content-Disposition", "form-data; name=\"pushId\""), RequestBody.create(null, pushId));
            }
            if (cmsId != null) {
                builder.addPart(Headers.of("Content-Disposition", "form-data; name=\"cmsid\""), RequestBody.create(null, cmsId));
            }
            if (accessToken != null) {
                builder.addPart(Headers.of("Content-Disposition", "form-data; name=\"AccessToken\""), RequestBody.create(null, accessToken));
            }

            // A path whose file does not exist is skipped silently; the logged size uses integer
            // division, so 5000 bytes logs as 4 kb.
            if (audioPath != null) {
                File audio = new File(audioPath);

                if (audio.exists()) {
                    builder.addPart(Headers.of("Content-Disposition",
                            "form-data; name=\"files[]\"; filename=\"audio.aac\"\n"),
                            RequestBody.create(MediaType.parse("audio/aac"), audio));

                    Log.i(Constants.TAG, "Request add audio - Size: (" + audio.length() / 1024 + " kb)");
                }
            }
            // All attachments share the field name "files[]" and are told apart by filename;
            // imageIndex counts only existing files, keeping names consecutive as image0.jpg,
            // image1.jpg.
            if(caputredImages != null) {
                int imageIndex = 0;
                for(String image : caputredImages) {
                    File imageFile = new File(image);
                    if(imageFile.exists()) {

                        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                        // This first pass reads only the dimensions into bmOptions without
                        // allocating pixel memory.
                        bmOptions.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), bmOptions);
                        int photoW = bmOptions.outWidth;
                        int photoH = bmOptions.outHeight;

                        // Determine how much to scale down the image
                        int scaleFactor = Math.min(photoW/800, photoH/600);

                        // Decode a downsampled bitmap and send a copy of it; the original file stays as it is
                        bmOptions.inJustDecodeBounds = false;
                        // For a 4000x3000 photo the factor is min(5, 5) = 5, which the decoder
                        // rounds down to a power of two, 4, giving 1000x750; an image under 800
                        // wide or 600 high yields 0, which decodes at full size.
                        bmOptions.inSampleSize = scaleFactor;
                        bmOptions.inPurgeable = true;

                        Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), bmOptions);

                        // If decoding fails, imageFile still points at the original, so its bytes
                        // are uploaded unchanged under the image name.
                        if (bitmap != null) {
                            // The temp file lands in the default temporary directory; quality 100
                            // means size is reduced only by the downsampling, and the finally
                            // block closes the stream even if compress throws.
                            imageFile = File.createTempFile("image", ".jpg");
                            OutputStream os = new BufferedOutputStream(new FileOutputStream(imageFile));
                            try {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                                os.flush();
                            } finally {
                                os.close();
                            }
                        }

                        builder.addPart(Headers.of("Content-Disposition", "form-data; name=\"files[]\"; filename=\"image" + imageIndex + ".jpg\"\n"), RequestBody.create(MediaType.parse("image/jpeg"), imageFile));
                        // The logged size is that of the file actually sent, the temp copy or the
                        // original.
                        Log.i(Constants.TAG, "Request add image - Size: (" + imageFile.length() / 1024 + " kb)");
                        imageIndex++;
                    }
                }
            }

            // Videos are uploaded without any resizing; videoIndex, like imageIndex, counts only
            // files that exist.
            if(capturedVideos != null) {
                int videoIndex = 0;

                for(String video : capturedVideos) {
                    File videoFile = new File(video);
                    if(videoFile.exists()) {
                        builder.addPart(Headers.of("Content-Disposition", "form-data; name=\"files[]\"; filename=\"video" + videoIndex + ".mp4\"\n"), RequestBody.create(MediaType.parse("video/mp4"), videoFile));
                        videoIndex++;
                    }
                }
            }

            MultipartBody requestBody = builder.build();

            // With SDK 30, version "2.0.10" and code 100034 the header reads "OE3 App Android -
            // Build Version: 30 - Version: 2.0.10 (VC: 100034)".
            Request.Builder requestBuidler = new Request.Builder()
                    .url(Constants.CONTACT_URL)
                    .header("User-Agent", "OE3 App Android - Build Version: " + Build.VERSION.SDK_INT + " - Version: " + versionName + " (VC: " + versionCode + ")")
                    .post(requestBody);

            // execute() blocks the calling thread until the response arrives or an IOException is
            // thrown.
            Response response = client.newCall(requestBuidler.build()).execute();
            if(response.isSuccessful()) {
                String result = response.body().string();
                // The check is a substring match, so any body containing "OK" anywhere, such as
                // "STATUS: OK", counts as success.
                if(result.contains("OK")) {
                    Log.i(Constants.TAG, "Response: " + result);
                    return true;
                } else {
                    return false;
                }
            } else {
                response.close();
                return false;
            }
        } catch (Exception ex) {
            // The exception is only printed, and control falls through to the final return false.
            ex.printStackTrace();
        }

        return false;
    }

}
