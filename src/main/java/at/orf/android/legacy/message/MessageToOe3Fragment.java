/*
 * Builds a contact form. The user types a message, a name and an email, can record a voice clip of
 * up to 15 seconds, and can attach images and trimmed videos; everything is then uploaded in a
 * background task. Button handlers lead through runtime permission requests, chooser dialogs and
 * camera or gallery intents. Their results come back in onActivityResult, which stores file paths
 * in two lists and adds removable thumbnails to two horizontal layouts. The single audio file at
 * mFilePath is shared by recording, playback, removal, validation and upload, and button tags hold
 * the record and play toggle state. On send, the inputs and file sizes are checked before
 * SendMessageOperation runs the request and, on success, clears the form.
 */
package at.orf.android.legacy.message;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import at.orf.android.R;
import at.orf.android.legacy.Constants;
import at.orf.android.videotrimmer.TrimVideoUploadActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * The fragment registers itself as the prepared, error and completion listener of each MediaPlayer
 * it creates, so those three callbacks act on the player held in mPlayer.
 */
public class MessageToOe3Fragment extends Fragment implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    /**
     * Name of the one audio file inside the app's internal files directory. Every new recording
     * writes to this same file, so a recording replaces the previous one.
     */
    private static final String FILE_NAME = "message.aac";
    /**
     * Request codes passed to startActivityForResult. Each has its own value so onActivityResult
     * can route the returned intent to the matching handler.
     */
    private static final int REQUEST_IMAGE_GALLERY = 666;
    private static final int REQUEST_IMAGE_CAPTURE = 667;
    private static final int REQUEST_VIDEO_GALLERY = 777;
    private static final int REQUEST_VIDEO_CAPTURE = 778;
    /**
     * Request code for the trimming activity. Its result intent is read under
     * REQUEST_TRIMMED_VIDEO_PATH to get the path of the trimmed video.
     */
    public static final int REQUEST_VIDEO_TRIMMED = 888;
    public static final String REQUEST_TRIMMED_VIDEO_PATH = "request_trimmed_video_path";
    /**
     * Request codes for requestPermissions. Image and video share one result branch in
     * onRequestPermissionsResult and are told apart by these values.
     */
    private static final int PERMISSION_MICROPHONE = 19;
    private static final int PERMISSION_IMAGE = 20;
    private static final int PERMISSION_VIDEO = 21;
    /**
     * Thumbnail edge and margin in dp. dpToPixel converts both to pixels before use.
     */
    private static final int THUMB_SIZE = 64;
    private static final int THUMB_PADDING = 8;
    boolean usecamera = true;

    private ImageButton mBtnRecord;
    private ImageButton mBtnPlay;
    private ImageButton mBtnRemove;
    private ImageButton mBtnGetImage;
    private ImageButton mBtnGetVideo;
    private Button mBtnCall;
    private Button mBtnSend;
    private EditText mEdtMessage;
    private EditText mEdtFirstName;
    private EditText mEdtLastName;
    private EditText mEdtEmail;
    private LinearLayout mLlImageScroller;
    private LinearLayout mLlVideoScroller;
    private RelativeLayout mLoadingView;

    private String message;
    private String firstname;
    private String lastname;
    private String email;

    private TextView mTxtAudioDescription;
    private TextView mTxtDisclaimer;

    /**
     * Absolute path of the audio file, set in onCreate before any view exists, so it is ready when
     * onResume tests for the file.
     */
    private String mFilePath;

    /**
     * True from the moment the upload task starts until its onPostExecute runs. While it is set,
     * taps on send are ignored, so only one upload runs at a time.
     */
    private boolean mIsSending = false;

    /**
     * Set by startRecording and cleared when recording stops or prepare fails. stopRecording
     * leaves the recorder alone unless this is true, so a second stop call has no effect on it.
     */
    private boolean mIsRecording = false;

    private MediaRecorder mRecorder;
    private MediaPlayer mPlayer;

    /**
     * Target paths created by createImageFile and createVideoFile just before the camera is
     * launched. onActivityResult reads them later, so each must be set before its capture result
     * arrives.
     */
    private String mCurrentPhotoPath;
    private String mCurrentVideoPath;

    private MediaMetadataRetriever mediaMetadataRetriever;

    private CountDownTimer mCountdDown;

    private MediaRecorder recorder;
    private ArrayList<Bitmap> frameList;

    private int serverErrorResponseCount = 0;

    /**
     * Paths of all attached images and videos, in the order added. They are checked for size and
     * passed to the upload request, and removing a thumbnail takes a path out by its tag value.
     */
    private ArrayList<String> mPicutrePaths = new ArrayList<String>();
    private ArrayList<String> mVideoPaths = new ArrayList<String>();
    /**
     * Defaults that stay in place when the package lookup in onViewCreated fails. Both values go
     * into the upload request.
     */
    private int versionCode = -1;
    private String versionName = "undefined";
    private boolean isTakeVideo = true;

    public static MessageToOe3Fragment newInstance() {
        return new MessageToOe3Fragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the path string is built here; no file exists until the recorder writes its first
        // recording to it.
        mFilePath = getActivity().getFilesDir() + File.separator + FILE_NAME;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return getActivity().getLayoutInflater().inflate(R.layout.fragment_message_to_oe3, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        // Version name and version code are sent with the message
        try {
            // Package info of the app itself, read on each view creation. On NameNotFoundException
            // the defaults of versionCode and versionName remain.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionCode = pInfo.versionCode;
            versionName = pInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }



        // Gallery Images
        mLlImageScroller = rootView.findViewById(R.id.llPictureScrollView);
        mLlVideoScroller = rootView.findViewById(R.id.llVideoScrollView);

        // Buttons
        mBtnRecord = rootView.findViewById(R.id.btnRecord);
        // The record and play buttons keep their toggle state as a Boolean tag. False means idle,
        // so the first tap starts recording or playback.
        mBtnRecord.setTag(false);
        mBtnPlay = rootView.findViewById(at.orf.android.orfvorarlberg.R.id.btnPlay);
        mBtnPlay.setTag(false);
        mBtnRemove = rootView.findViewById(R.id.btnRemove);
        mBtnGetImage = rootView.findViewById(R.id.btnGetImage);
        mBtnGetVideo = rootView.findViewById(R.id.btnGetVideo);
        mLoadingView = rootView.findViewById(R.id.loadingPanel);
        mLoadingView.setVisibility(View.GONE);
        mBtnCall = rootView.findViewById(R.id.btnCall);
        mBtnSend = rootView.findViewById(R.id.btnSend);

        // Message Information
        mEdtFirstName = rootView.findViewById(R.id.edtFirstname);
        mEdtLastName = rootView.findViewById(R.id.edtLastName);
        mEdtEmail = rootView.findViewById(R.id.edtEmail);
        mEdtMessage = rootView.findViewById(R.id.edtYourMessage);
        mTxtAudioDescription = rootView.findViewById(R.id.txtAudioDescription);
        // The 15 passed here is the full length of a recording in seconds, the same span the
        // countdown in startRecording counts down from.
        mTxtAudioDescription.setText(getString(R.string.message_text_audio_description, 15));

        mTxtDisclaimer = rootView.findViewById(R.id.txt_message_to_oe3_disclaimer);

        // The disclaimer is parsed as HTML and given LinkMovementMethod so that links in it can be
        // tapped.
        mTxtDisclaimer.setText(Html.fromHtml(getString(R.string.message_text_disclaimer)));
        mTxtDisclaimer.setMovementMethod(LinkMovementMethod.getInstance());

        // Without a microphone feature the record button stays disabled, so startRecording is not
        // reached from the UI.
        if (!hasMicrophone()) {
            mBtnRecord.setEnabled(false);
        }



        mBtnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Requesting Permission for API23 and over
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.RECORD_AUDIO)
                            != PackageManager.PERMISSION_GRANTED) {
                        String [] permissions = new String[]{Manifest.permission.RECORD_AUDIO};
                        requestPermissions(permissions, PERMISSION_MICROPHONE);
                    }else{
                        startStopRecord();
                    }
                }else {
                    startStopRecord();
                }
            }
        });

        mBtnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null tag is treated like true, so playback is stopped. Otherwise the tag flips
                // between starting and stopping, and onCompletion sets it back to false when the
                // clip ends.
                if (mBtnPlay.getTag() == null || (Boolean) mBtnPlay.getTag()) {
                    stopPlaying();
                    mBtnPlay.setTag(false);
                } else {
                    startPlaying();
                    mBtnPlay.setTag(true);
                }

                hideKeyboard();
            }
        });

        mBtnRemove.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The buttons are greyed out only when the file was really deleted. If delete
                // returns false, for example because there is no file, their state is left as it
                // was.
                if (deleteAudioFile()) {
                    enableRemove(false);
                    enablePlay(false);
                }

                hideKeyboard();
            }
        });

        mBtnGetImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // From API 23 the picker needs camera and storage permissions. checkPermissions
                // lets the dialog open at once only when all are already held; otherwise the
                // dialog opens from onRequestPermissionsResult after they are granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkPermissions(PERMISSION_IMAGE)) {
                        callImageDialog();
                    }
                }else{
                    callImageDialog();
                }

            }

        });

        mBtnGetVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();

                // Same permission flow as for images, under its own request code so the grant
                // result opens the video dialog.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkPermissions(PERMISSION_VIDEO)) {
                        callVideoDialog();
                    }
                }else{
                    callVideoDialog();
                }


            }
        });

        mBtnCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL opens the dialer with the number filled in and leaves placing the
                // call to the user, so no call permission is needed.
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:0123456789"));
                startActivity(callIntent);
                hideKeyboard();
            }
        });

        mBtnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mIsSending) {
                    getActivity().getSharedPreferences(Constants.PREF_IDENTIFIER, Context.MODE_PRIVATE).getString(Constants.PROPERTY_UNIQUE_USER_ID, null);
                    // Each check below overwrites errorMessage, so when several fail only the last
                    // failing one is shown. For example, with an empty first name and an empty
                    // email, only the email error appears.
                    String errorMessage = null;
                    message = mEdtMessage.getText().toString().trim();
                    // A blank text message is allowed only when an audio recording exists. Both
                    // missing gives the empty-message error.
                    if (message.equals("") && !audioFileExists()) {
                        errorMessage = getString(R.string.message_error_empty_message);
                    }
                    firstname = mEdtFirstName.getText().toString().trim();
                    if (firstname.equals("")) {
                        errorMessage = getString(R.string.message_error_no_firstname);
                    }
                    lastname = mEdtLastName.getText().toString().trim();
                    if (lastname.equals("")) {
                        errorMessage = getString(R.string.message_error_no_lastname);
                    }
                    email = mEdtEmail.getText().toString().trim();
                    if (email.equals("")) {
                        errorMessage = getString(R.string.message_error_email);
                    }

                    // Sizes are summed in whole kilobytes (length divided by 1024, rounded down).
                    // Files that no longer exist are skipped and add nothing. Any single video of
                    // 80000 KB or more sets the video error.
                    long videoSum = 0;
                    if (mVideoPaths != null){
                        for( String videoPath: mVideoPaths ) {
                            File file = new File(videoPath);
                            if (file.exists()) {
                                long size = file.length() / 1024;
                                Timber.d("Request add video - Size: (" + size + " kb)");
                                if (size >= 80000L) {
                                    errorMessage = getString(R.string.message_error_video);
                                }
                                videoSum += size;
                            }
                        }
                    }

                    // Images follow the same rule as videos: each file of 80000 KB or more sets
                    // the image error, and the sum is kept for the total check below.
                    long imageSum = 0;
                    if (mPicutrePaths != null) {
                        for( String imagePath : mPicutrePaths){
                            File file = new File(imagePath);
                            if (file.exists()) {
                                long size = file.length() / 1024;
                                Timber.d("Request add image - Size: (" + size + " kb");
                                if (size >= 80000L) {
                                    errorMessage = getString(R.string.message_error_image);
                                }
                                imageSum += size;
                            }
                        }
                    }

                    //wenn ein bild oder video hochgeladen wird, soll die summe beider nicht 120mb übersteigen
                    if ((videoSum > 0 || imageSum > 0) && (videoSum + imageSum) > 120000L){
                        errorMessage = getString(R.string.message_error_totalfilesize);
                    }


                    // Only one dialog is shown, whatever number of checks failed. On success the
                    // loading panel is shown and mIsSending is set before the task starts, so a
                    // second tap during the upload does nothing.
                    if (errorMessage != null) {
                        showDialog(errorMessage);
                    } else {
                        mLoadingView.setVisibility(View.VISIBLE);
                        mIsSending = true;
                        new SendMessageOperation().execute();
                    }

                }

                // The keyboard is hidden on every tap, even when the tap is ignored because a send
                // is running.
                hideKeyboard();
            }
        });
    }

    /**
     * A null or true tag means a recording is running, so it is stopped; a false tag starts a new
     * one. stopRecording also resets the tag itself, so when the countdown ends a recording the
     * button is ready to start again.
     */
    private void startStopRecord() {
        if (mBtnRecord.getTag() == null || (Boolean) mBtnRecord.getTag()) {
            stopRecording();
            mBtnRecord.setTag(false);
        } else {
            startRecording();
            mBtnRecord.setTag(true);
        }

        hideKeyboard();
    }

    /**
     * Returns true only when camera, write storage and read storage are all granted already.
     * Otherwise it requests every missing one under the given request code and returns false, and
     * the caller must wait for onRequestPermissionsResult.
     */
    private boolean checkPermissions(int CALLING_CODE) {
        List<String> permission = new ArrayList<>();
        List<String> permissionNotGranted = new ArrayList<>();

        if(!addPermission(permissionNotGranted, Manifest.permission.CAMERA)) {
            permission.add("Camera");
        }
        if (!addPermission(permissionNotGranted, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permission.add("Write_External");
        }
        if (!addPermission(permissionNotGranted, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            permission.add("Read_External");
        }

        if (permissionNotGranted.size() > 0) {
            if (permission.size() > 0) {
                requestPermissions(permissionNotGranted.toArray(new String[permissionNotGranted.size()]), CALLING_CODE);
                return false;
            }
            requestPermissions(permissionNotGranted.toArray(new String[permissionNotGranted.size()]), CALLING_CODE);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Microphone results start recording only when the first grant entry is granted. A
            // denial or an empty result, as from a cancelled request, just returns.
            case PERMISSION_MICROPHONE:

                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    startStopRecord();
                }

                return;

            // PERMISSION_IMAGE has no body of its own and falls through into the video case, where
            // the requestCode check picks the image or the video dialog.
            case PERMISSION_IMAGE:

            case PERMISSION_VIDEO: {
            // Every permission is first set to granted and then overwritten by the actual results.
            // checkPermissions requests only the missing ones, so permissions already held are
            // absent from the result and must still count as granted.
            Map<String, Integer> perms = new HashMap<>();
            // Initial
            perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

            // Fill with results
            for (int i = 0; i < permissions.length; i++)
                perms.put(permissions[i], grantResults[i]);
            if (perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // All Permissions Granted
                    if (requestCode == PERMISSION_IMAGE){
                        callImageDialog();
                    }else{
                        callVideoDialog();
                    }
            } else {
                // Permission Denied
                Toast.makeText(getActivity(), "Some Permission is Denied", Toast.LENGTH_SHORT)
                        .show();
            }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Adds the permission to the list when it is not granted. Returns false only when it is not
     * granted and the system would show no rationale for it; a granted permission, or one with a
     * rationale, returns true.
     */
    private boolean addPermission(List<String> permissionList, String permission) {
        if (ActivityCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(permission);
            // Check for Rationale Option
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission))
                return false;
        }
        return true;
    }

    /**
     * With a camera, the user picks between capture (row 0) and gallery (row 1). Without a camera
     * feature the gallery picker opens straight away.
     */
    private void callImageDialog() {
        boolean hasCamera = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        if (hasCamera){
            final String[] imageActions = {getString(R.string.message_dialog_option_camera), getString(R.string.message_dialog_option_gallery)};
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            View inflatedLayout = layoutInflater.inflate(R.layout.dialog_listselection, null);
            builder.setView(inflatedLayout);

            final TextView txtTitle = inflatedLayout.findViewById(R.id.txtTitle);
            txtTitle.setText(getString(R.string.message_dialog_title_add_image));
            final ListView listView = inflatedLayout.findViewById(R.id.listView);
            ArrayAdapter adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, imageActions);
            listView.setAdapter(adapter);
            builder.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {}
            });
            final AlertDialog dialog = builder.create();
            // Button colours are set in the show listener because AlertDialog creates its buttons
            // only when the dialog is shown; getButton gives null before that.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    AlertDialog alert = (AlertDialog) arg0;
                    alert.getButton(AlertDialog.BUTTON_POSITIVE)
                            .setTextColor(getActivity().getResources().getColor(R.color.colorPrimary));
                    alert.getButton(AlertDialog.BUTTON_NEGATIVE)
                            .setTextColor(getActivity().getResources().getColor(R.color.colorPrimary));
                }
            });
            dialog.show();
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Row indexes follow the order of imageActions: 0 is the camera entry, 1 the
                    // gallery entry. The dialog is cancelled before the next activity starts.
                    if (i == 0) {
                        dialog.cancel();
                        dispatchTakePictureIntent();
                    }
                    if (i == 1) {
                        dialog.cancel();
                        dispatchSelectPictureFromGalleryIntent();
                    }
                }
            });
            }else{
                dispatchSelectPictureFromGalleryIntent();
            }
    }

    /**
     * Same flow as callImageDialog, but the rows lead to video capture or video gallery selection.
     */
    private void callVideoDialog() {
        boolean hasCamera = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        if (hasCamera){
            final String[] videoActions = {getString(R.string.message_dialog_option_camera), getString(R.string.message_dialog_option_gallery)};
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            View inflatedLayout = layoutInflater.inflate(R.layout.dialog_listselection, null);
            builder.setView(inflatedLayout);

            final TextView txtTitle = inflatedLayout.findViewById(R.id.txtTitle);
            txtTitle.setText(getString(R.string.message_dialog_title_add_image));
            final ListView listView = inflatedLayout.findViewById(R.id.listView);
            ArrayAdapter adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, videoActions);
            listView.setAdapter(adapter);
            builder.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {}
            });
            final AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    AlertDialog alert = (AlertDialog) arg0;
                    alert.getButton(AlertDialog.BUTTON_POSITIVE)
                            .setTextColor(getActivity().getResources().getColor(R.color.colorPrimary));
                    alert.getButton(AlertDialog.BUTTON_NEGATIVE)
                            .setTextColor(getActivity().getResources().getColor(R.color.colorPrimary));
                }
            });
            dialog.show();
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    if (i == 0) {
                        dialog.cancel();
                        dispatchTakeVideoIntent();
                    }
                    if (i == 1) {
                        dialog.cancel();
                        dispatchSelectVideoFromGalleryIntent();
                    }
                }
            });
        }else{
            dispatchSelectVideoFromGalleryIntent();
        }
    }


    @Override
    public void onResume() {
        // The audio file can outlive a pause, so on resume play and remove are enabled exactly
        // when the file exists.
        enablePlay(audioFileExists());
        enableRemove(audioFileExists());
        super.onResume();
    }

    @Override
    public void onPause() {
        // Recording and playback stop when the fragment pauses and the references are dropped.
        // Neither keeps running in the background, and the next start builds a fresh recorder or
        // player.
        if (mRecorder != null) {
            stopRecording();
            mRecorder = null;
        }

        if (mPlayer != null) {
            stopPlaying();
            mPlayer = null;
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The recording is deleted when the fragment is destroyed, so a voice clip does not carry
        // over into a later instance.
        deleteAudioFile();

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // These are separate if blocks, but the request codes differ, so at most one matches.
        // Results other than RESULT_OK are ignored.
        if (requestCode == REQUEST_IMAGE_GALLERY && resultCode == Activity.RESULT_OK) {
            extractGalleryImage(data);
        }

        // The camera wrote the picture into the file created by createImageFile, so
        // mCurrentPhotoPath holds its path.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            mPicutrePaths.add( mCurrentPhotoPath );
            displayTakenPicture( mCurrentPhotoPath );
        }

        // A picked or recorded video is not attached directly. It first goes through the trimming
        // activity, and only the REQUEST_VIDEO_TRIMMED result adds a path to mVideoPaths.
        if (requestCode == REQUEST_VIDEO_GALLERY && resultCode == Activity.RESULT_OK) {
            isTakeVideo = false;
            startTrimActivity(data.getData());
        }


        if (requestCode == REQUEST_VIDEO_CAPTURE && resultCode == Activity.RESULT_OK) {
            isTakeVideo = true;
            // This covers a capture result that arrives when no target file path was stored; a
            // toast is shown and trimming is skipped.
            if (mCurrentVideoPath == null){
                Toast.makeText(getContext(), R.string.error_creating_video, Toast.LENGTH_SHORT).show();
            }else{
                startTrimActivity(Uri.parse(mCurrentVideoPath));
            }
        }

        if (requestCode == REQUEST_VIDEO_TRIMMED && resultCode == Activity.RESULT_OK) {
            // The path goes into the list before the thumbnail is built. When the trimmed path is
            // present, the thumbnail's tag holds the same string, so deleting that thumbnail
            // removes this entry.
            mVideoPaths.add( data.getStringExtra(REQUEST_TRIMMED_VIDEO_PATH) );
            extractGalleryVideo(data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Converts dp to whole pixels, rounding to nearest. Example: 64 dp at density 2.75 gives 64 *
     * 2.75 + 0.5 = 176.5, truncated to 176 px; 8 dp gives 22.5, so 22 px.
     */
    private int dpToPixel(Context context, int dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Short form with no custom buttons: the dialog gets only a default OK button that just closes
     * it.
     */
    private Dialog createDialog(Context context, String title, String message) {
        return createDialog(context, title, message, null, null, null, null);
    }

    /**
     * Builds but does not show the dialog; callers call show. A null title or message leaves that
     * text view of the layout as inflated. A null or empty positive text gives a plain OK button,
     * and a negative button is added only when its text is non-empty.
     */
    private Dialog createDialog(final Context ctx, String title, String message, String positiveButtonText,
                                       String negativeButtonText, DialogInterface.OnClickListener positiveButtonListener,
                                       DialogInterface.OnClickListener negativeButtonListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        LayoutInflater layoutInflater = LayoutInflater.from(ctx);
        View inflatedLayout = layoutInflater.inflate(R.layout.dialog, null);
        builder.setView(inflatedLayout);
        if (title != null) {
            final TextView txtTitle = inflatedLayout.findViewById(R.id.txtTitle);
            txtTitle.setText(title);
        }

        if (message != null) {
            final TextView txtMessage = inflatedLayout.findViewById(R.id.txtMessage);
            txtMessage.setText(message);
        }

        if (positiveButtonText != null && !positiveButtonText.isEmpty()) {
            builder.setPositiveButton(positiveButtonText, positiveButtonListener);
        } else {
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener()  {
                @Override
                public void onClick(DialogInterface dialog, int which) {}
            });
        }
        if (negativeButtonText != null && !negativeButtonText.isEmpty()) {
            builder.setNegativeButton(negativeButtonText, negativeButtonListener);
        }

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                AlertDialog alert = (AlertDialog) arg0;
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ctx.getResources().getColor(R.color.colorPrimary));
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ctx.getResources().getColor(R.color.colorPrimary));
            }
        });

        return dialog;
    }

    /**
     * First reads only the image bounds (inJustDecodeBounds), picks a sample size from them, then
     * decodes for real at reduced resolution in RGB_565, which uses two bytes per pixel instead of
     * four.
     */
    private Bitmap decodeSampledBitmapFromFile(String filePath, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;
        int inSampleSize = 1;
        options.inPreferredConfig = Bitmap.Config.RGB_565;




        // Worked example with a 176 px target. A 4000 x 3000 image gives round(3000 / 176) = 17
        // from the height. 4000 / 17 = 235 is still wider than 176, so the width decides:
        // round(4000 / 176) = 23. Images within both limits keep a sample size of 1.
        if (imageHeight > reqHeight) {
            inSampleSize = Math.round((float) imageHeight / (float) reqHeight);
        }

        if ((imageWidth / inSampleSize) > reqWidth) {
            inSampleSize = Math.round((float) imageWidth / (float) reqWidth);
        }

        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;

        // BitmapFactory rounds a sample size down to a power of two, so a computed 23 acts as 16.
        return BitmapFactory.decodeFile(filePath, options);
    }


    /**
     * Adds a tappable thumbnail for a camera picture. Tapping asks for confirmation, then removes
     * the path from mPicutrePaths and the view from the image row.
     */
    private void displayTakenPicture(String filePath) {

        ImageView imgPreview = new ImageView(getActivity());
        int size = dpToPixel(getActivity(), THUMB_SIZE);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
        int padding = dpToPixel(getActivity(), THUMB_PADDING);
        layoutParams.setMargins(padding, padding, padding, padding);

        imgPreview.setLayoutParams(layoutParams);
        imgPreview.setAdjustViewBounds(true);


        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        // The bitmap is read from mCurrentPhotoPath while the tag below uses filePath;
        // onActivityResult passes the same path for both.
        BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = Math.min(photoW / size, photoH / size);

        // Decode the image file into a Bitmap sized to fill the view
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        Bitmap pictureBitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);

        imgPreview.setImageBitmap(pictureBitmap);

        // The tag holds the file path, and the delete handler reads it back to know which list
        // entry to drop. List remove drops only the first equal string, so if the same file was
        // added twice, each delete removes one copy.
        imgPreview.setTag(filePath);
        imgPreview.setOnClickListener(new ImageView.OnClickListener() {

            @Override
            public void onClick(final View view) {
                // Only the positive button removes anything. The file on disk is not deleted, only
                // left out of the upload.
                Dialog dialog = createDialog(getActivity(), "Löschen", getString(R.string.message_dialog_delete_taken_picture),
                        "Ok", "Abbrechen", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ImageView imageView = (ImageView) view;
                                if (imageView.getTag() instanceof String) {
                                    String tag = (String) imageView.getTag();
                                    mPicutrePaths.remove(tag);
                                    mLlImageScroller.removeView(imageView);
                                }

                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}
                        });
                dialog.show();
            }
        });

        mLlImageScroller.addView(imgPreview);
    }

    private void displayTakenVideo(String filePath) {

        mBtnGetVideo.setVisibility(View.GONE);

        ImageView imgPreview = new ImageView(getActivity());
        int size = dpToPixel(getActivity(), THUMB_SIZE);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
        int padding = dpToPixel(getActivity(), THUMB_PADDING);
        layoutParams.setMargins(padding, padding, padding, padding);

        imgPreview.setLayoutParams(layoutParams);
        imgPreview.setAdjustViewBounds(true);



        Bitmap videoBitmap = ThumbnailUtils.createVideoThumbnail(mCurrentVideoPath, MediaStore.Images.Thumbnails.MINI_KIND);

        imgPreview.setImageBitmap(videoBitmap);

        imgPreview.setTag(filePath);
        imgPreview.setOnClickListener(new ImageView.OnClickListener() {

            @Override
            public void onClick(final View view) {

                Dialog dialog = createDialog(getActivity(), "Löschen", getString(R.string.message_dialog_delete_taken_video),
                        "Ok", "Abbrechen", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ImageView imageView = (ImageView) view;
                                if (imageView.getTag() instanceof String) {
                                    String tag = (String) imageView.getTag();
                                    mVideoPaths.remove(tag);
                                    mLlVideoScroller.removeView(imageView);
                                    mBtnGetVideo.setVisibility(View.VISIBLE);
                                }

                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}
                        });
                dialog.show();
            }
        });

        mLlVideoScroller.addView(imgPreview);
    }

    /**
     * Launches the camera only if an app can handle the capture intent and the target file could
     * be created. Otherwise nothing is launched, and a file failure is only logged.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Timber.e("Error creating file for image capture!");
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The camera app gets a content URI from the FileProvider rather than a raw file
                // path. The authority string must match the provider declared for the app.
                Uri photoFileUri = FileProvider.getUriForFile(getActivity(),
                        "at.orf.android.orfvorarlberg.provider",  photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        photoFileUri);
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    private void dispatchTakeVideoIntent() {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // Asks the camera app to stop recording after 30 seconds.
        takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30);
        takeVideoIntent.putExtra("EXTRA_VIDEO_QUALITY", 0);
        if (takeVideoIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the video should go
            File videoFile = null;
            try {
                videoFile = createVideoFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Timber.e("Error creating file for video capture!");
            }
            // Continue only if the File was successfully created
            if (videoFile != null) {
                Uri videoFileUri = FileProvider.getUriForFile(getActivity(),
                        "at.orf.android.orfvorarlberg.provider",  videoFile);
                takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        videoFileUri);
                startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE);
            }
        }

    }

    /**
     * Resolves a filesystem path for the video through the media DATA column. If the resolver
     * gives no cursor, the path of the last camera recording is used instead. With no path at all,
     * an error dialog is shown and the trimmer is not started.
     */
    private void startTrimActivity(Uri uri) {

        String path = null;

        String[] filePathColumn = {MediaStore.MediaColumns.DATA};

        // Get the cursor
        Cursor cursor = getActivity().getContentResolver().query(uri,  filePathColumn, null, null, null);
        // Move to first row
        if(cursor == null){
            path = mCurrentVideoPath;
        }else{
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            // Both conditions are needed: an empty cursor has no first row, and a provider without
            // the DATA column reports index -1.
            if (cursor.moveToFirst() && columnIndex != -1) {
                path = cursor.getString(columnIndex);
            }
            cursor.close();
        }
        if (path == null) {
            createDialog(getActivity(), "Fehler", getString(R.string.message_dialog_error_add_video)).show();
            return;
        }
        Intent intent = new Intent(getActivity().getApplicationContext(), TrimVideoUploadActivity.class);
        // The trimmer receives the path under this key, and its result comes back as
        // REQUEST_VIDEO_TRIMMED.
        intent.putExtra("extra_video_path", path);
        startActivityForResult(intent, REQUEST_VIDEO_TRIMMED);
    }

    /**
     * Creates a jpg temporary file for images
     * @return file
     * @throws IOException
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // createTempFile adds random characters between prefix and suffix, so two pictures taken
        // in the same second still get distinct names.
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Save a file: path for use with ACTION_VIEW intents
        mCurrentPhotoPath = image.getAbsolutePath();

        //refresh gallery for just taken image
        getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, FileProvider.getUriForFile(getActivity(), "at.orf.android.orfvorarlberg.provider",  image)));

        // Each call replaces mCurrentPhotoPath, so only the most recently created file is attached
        // when a capture result arrives.
        return image;
    }

    /**
     * Creates a mpeg file for videos
     * @return file
     * @throws IOException
     */
    private File createVideoFile() throws IOException {
        // Create a video file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // Same naming scheme as createImageFile, but in the public movies directory with an .mp4
        // suffix. Each call replaces mCurrentVideoPath.
        String videoFileName = "MP4_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES);
        File video = File.createTempFile(
                videoFileName,  /* prefix */
                ".mp4",         /* suffix */
                storageDir      /* directory */
        );

        // Save a file: path for use with ACTION_VIEW intents
        mCurrentVideoPath = video.getAbsolutePath();

        //refresh gallery for just taken video
        getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, FileProvider.getUriForFile(getActivity(), "at.orf.android.orfvorarlberg.provider",  video)));

        return video;
    }

    private void dispatchSelectPictureFromGalleryIntent() {
        // ACTION_PICK on the images collection. If no app handles it, an error dialog is shown
        // instead.
        Intent selectPictureFromGalleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (selectPictureFromGalleryIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(selectPictureFromGalleryIntent, REQUEST_IMAGE_GALLERY);
        } else {
            showDialog(getActivity().getString(R.string.message_error_no_image_selection_app_found));
        }
    }

    private void dispatchSelectVideoFromGalleryIntent() {
        // Same as the image picker, but on the video collection. The picked URI goes through the
        // trimming step in onActivityResult.
        Intent selectVideoFromGalleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        if (selectVideoFromGalleryIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(selectVideoFromGalleryIntent, REQUEST_VIDEO_GALLERY);
        } else {
            showDialog(getActivity().getString(R.string.message_error_no_video_selection_app_found));
        }
    }

    /**
     * Disabled buttons are drawn at half opacity so their state is visible; enableRemove below
     * follows the same rule.
     */
    private void enablePlay(boolean enabled) {
        mBtnPlay.setEnabled(enabled);
        if (enabled) {
            mBtnPlay.setAlpha(1f);
        } else {
            mBtnPlay.setAlpha(0.5f);
        }
    }

    private void enableRemove(boolean enabled) {
        mBtnRemove.setEnabled(enabled);
        if (enabled) {
            mBtnRemove.setAlpha(1f);
        } else {
            mBtnRemove.setAlpha(0.5f);
        }
    }

    /**
     * Looks up the file path behind the picked URI through the DATA column. With no cursor, no row
     * or no column, the path stays null and an error dialog is shown instead of a thumbnail.
     */
    private void extractGalleryImage(Intent data) {
        Uri uri = data.getData();
        String filePath = null;
        String[] filePathColumn = {MediaStore.MediaColumns.DATA};

        // Get the cursor
        Cursor cursor = getActivity().getContentResolver().query(uri,  filePathColumn, null, null, null);
        // Move to first row
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            if (cursor.moveToFirst() && columnIndex != -1) {
                filePath = cursor.getString(columnIndex);
            }
            cursor.close();
        }

        if (filePath != null) {
            File file = new File(filePath);
            Bitmap bitmap;
            ImageView imgPreview = new ImageView(getActivity());
            int size = dpToPixel(getActivity(), THUMB_SIZE);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
            int padding = dpToPixel(getActivity(), THUMB_PADDING);
            layoutParams.setMargins(padding, padding, padding, padding);

            imgPreview.setLayoutParams(layoutParams);
            imgPreview.setAdjustViewBounds(true);

            // The thumbnail is decoded at reduced size from the full file, so large pictures are
            // not loaded at full resolution.
            bitmap = decodeSampledBitmapFromFile(file.getAbsolutePath(), dpToPixel(getActivity(), THUMB_SIZE), dpToPixel(getActivity(), THUMB_SIZE));



            imgPreview.setImageBitmap(bitmap);
            imgPreview.setTag(filePath);
            imgPreview.setOnClickListener(new ImageView.OnClickListener() {

                @Override
                public void onClick(final View view) {
                    // Confirming removes the path from mPicutrePaths and the thumbnail from the
                    // row. The file itself stays on disk.
                    Dialog dialog = createDialog(getActivity(), "Löschen", getString(R.string.message_dialog_remove_image),
                            "Ok", "Abbrechen", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ImageView imageView = (ImageView) view;
                                    if (imageView.getTag() instanceof String) {
                                        String tag = (String) imageView.getTag();
                                        mPicutrePaths.remove(tag);
                                        mLlImageScroller.removeView(imageView);
                                    }

                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {}
                            });
                    dialog.show();
                }
            });
            // The path is added only when one was found, so for gallery images the list and the
            // thumbnail row stay in step.
            mPicutrePaths.add( filePath );
            mLlImageScroller.addView(imgPreview);
        } else {
            createDialog(getActivity(), "Fehler", getString(R.string.message_dialog_error_add_image)).show();
        }
    }

    /**
     * Builds the video thumbnail after trimming. When the trimmed-path extra is present, its URI
     * comes from the FileProvider; otherwise the intent's data URI is used.
     */
    private void extractGalleryVideo(Intent data) {


        Uri uri;
        String filePath = null;
        String trimmedFilePath = null;

        if(data.getStringExtra(REQUEST_TRIMMED_VIDEO_PATH) != null){
            trimmedFilePath = data.getStringExtra(REQUEST_TRIMMED_VIDEO_PATH);
            uri = FileProvider.getUriForFile(getActivity(),
                    "at.orf.android.orfvorarlberg.provider",  new File(trimmedFilePath) );
        }else{
            uri = data.getData();
        }


        String[] filePathColumn = {MediaStore.MediaColumns.DATA};

        // Get the cursor
        Cursor cursor = getActivity().getContentResolver().query(uri,  filePathColumn, null, null, null);

        // Without a cursor or without a DATA column, the URI's own path part is used. In the
        // trimmed case the thumbnail below is built from the trimmed path directly, so this lookup
        // only picks the file when no trimmed path was returned.
        if(cursor == null){
            filePath = uri.getPath();
        }else{
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            Log.d("xxx", "!!!!!!!!!!!!!!! " + columnIndex);
            if (columnIndex != -1){
                filePath = cursor.getString(columnIndex);
            }else{
                filePath = uri.getPath();
            }
            cursor.close();
        }

        if (filePath != null) {

            // The video button is hidden while a video thumbnail is shown, and the thumbnail's
            // delete action and resetMessageContent show it again, so the button offers no second
            // video while one is attached.
            mBtnGetVideo.setVisibility(View.GONE);

            ImageView imgPreview = new ImageView(getActivity());
            int size = dpToPixel(getActivity(), THUMB_SIZE);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
            int padding = dpToPixel(getActivity(), THUMB_PADDING);
            layoutParams.setMargins(padding, padding, padding, padding);

            imgPreview.setLayoutParams(layoutParams);
            imgPreview.setAdjustViewBounds(true);



            if(data.getStringExtra(REQUEST_TRIMMED_VIDEO_PATH) != null){

                File file = new File( trimmedFilePath );
                // createVideoThumbnail returns null when it cannot read the video, and
                // setImageBitmap(null) then leaves the preview empty.
                Bitmap videoBitmap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
                imgPreview.setImageBitmap(videoBitmap);
                imgPreview.setTag(trimmedFilePath);
            }else {
                File file = new File(filePath);

                Bitmap videoBitmap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
                imgPreview.setImageBitmap(videoBitmap);
                imgPreview.setTag(filePath);
            }

            // Deleting the thumbnail drops the matching path from mVideoPaths and makes the video
            // button visible again; the file itself stays on disk.
            imgPreview.setOnClickListener(new ImageView.OnClickListener() {

                @Override
                public void onClick(final View view) {

                    Dialog dialog = createDialog(getActivity(), "Löschen", getString(R.string.message_dialog_remove_video),
                            "Ok", "Abbrechen", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ImageView imageView = (ImageView) view;
                                    if (imageView.getTag() instanceof String) {
                                        String tag = (String) imageView.getTag();
                                        mVideoPaths.remove(tag);
                                        mLlVideoScroller.removeView(imageView);
                                        mBtnGetVideo.setVisibility(View.VISIBLE);
                                    }

                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {}
                            });
                    dialog.show();
                }
            });

            mLlVideoScroller.addView(imgPreview);
        } else {
            createDialog(getActivity(), "Fehler", getString(R.string.message_dialog_error_add_video)).show();
        }
    }

    /**
     * Shows a dialog with a single OK button, titled with the app name.
     */
    private void showDialog(String message) {
        createDialog(getActivity(), getActivity().getResources().getString(R.string.app_name), message).show();
    }

    /**
     * Hides the soft keyboard for the focused view. With nothing focused there is no window token
     * to use, so it does nothing.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Clears the form after a successful upload: the message text, both path lists, the video
     * thumbnails and the recording. The name and email fields keep their values.
     */
    private void resetMessageContent() {
        mEdtMessage.setText("");
        enableRemove(audioFileExists());
        mBtnRemove.setEnabled(true);
        int imagesCount = mLlImageScroller.getChildCount();
        int videoCount = mLlVideoScroller.getChildCount();

        for ( int i=imagesCount-1 ; i > 0 ; i-- ) {
            mLlImageScroller.removeViewAt(i);
        }

        for ( int i=videoCount-1 ; i > 0 ; i-- ) {
            mLlVideoScroller.removeViewAt(i);
        }

        mPicutrePaths.clear();
        mVideoPaths.clear();
        mBtnGetVideo.setVisibility(View.VISIBLE);

        // If the delete fails, for example because no recording exists, the earlier enableRemove
        // call already matched the file state.
        if (deleteAudioFile()) {
            enableRemove(false);
            enablePlay(false);
        }
    }

    /*=========================================================================
       AsyncTask to send a message
     =========================================================================*/
    private class SendMessageOperation extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Runs off the main thread. The field values were read from the views in the send
            // handler, so no view is touched here. The result of loadDataFromNetwork decides
            // between the success and failure branches below.
            return new MessageToOe3Request(versionCode, versionName, message, firstname, lastname, email, null, null, null, mFilePath, mPicutrePaths, mVideoPaths ).loadDataFromNetwork();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // If the fragment is no longer attached, no view or string is touched.
            if (isAdded()) {
                if (success) {
                    mLoadingView.setVisibility(View.GONE);
                    resetMessageContent();
                    Toast.makeText(getActivity(), getString(R.string.message_success_send), Toast.LENGTH_LONG).show();
                    mIsSending = false;
                } else {
                    showDialog(getString(R.string.message_error_send_failed));
                    mLoadingView.setVisibility(View.GONE);
                    mIsSending = false;
                }
            }
        }
    }

    /*===========================
      Audio recording and play.
     ===========================*/
    private void startRecording() {

        Timber.d("startRecording()");
        mIsRecording = true;
        // The blue icon marks a running recording; stopRecording swaps back to the red one.
        mBtnRecord.setImageResource(R.drawable.btn_microphone_blue);

        mRecorder = new MediaRecorder();

        // MediaRecorder needs this order: source, then output format, then output file and
        // encoder, then prepare and start. The container is 3GPP holding AAC audio.
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setOutputFile(mFilePath);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        try {
            mRecorder.prepare();
            mRecorder.start();

            // Counts down 15 seconds in one-second ticks, each tick showing the remaining whole
            // seconds; for example, 11400 ms left shows 11. When the countdown finishes, recording
            // stops on its own.
            mCountdDown = new CountDownTimer((1000 * 15), 1000) {
                public void onTick(long millisUntilFinished) {
                    mTxtAudioDescription.setText(getString(R.string.message_text_audio_description, millisUntilFinished / 1000));
                }

                public void onFinish() {
                    stopRecording();
                }
            }.start();
        } catch (IOException e) {
            Timber.e("prepare() failed");
            // On prepare failure the flag is cleared, so stopRecording later leaves this recorder
            // alone. startStopRecord has already set the tag to true, so the next tap calls
            // stopRecording, which resets the tag to false.
            mIsRecording = false;
        }
    }

    private void stopRecording() {
        Timber.d("stopRecording()");
        // Only a running recording is stopped, but the tag is reset to false either way, so the
        // next tap starts a fresh recording.
        if (mIsRecording) {
            mBtnRecord.setImageResource(R.drawable.btn_microphone_red);

            if (mCountdDown != null) {
                mCountdDown.cancel();
            }

            mTxtAudioDescription.setText(getString(R.string.message_text_audio_description,
                    15));

            enablePlay(audioFileExists());
            enableRemove(audioFileExists());
            mBtnRemove.setEnabled(true);

            if (mRecorder != null) {
                try {
                    // stop throws a RuntimeException when no valid audio was captured, and the
                    // partial file is then deleted. The recorder is reset and released in every
                    // case and must not be used again.
                    mRecorder.stop();
                } catch (RuntimeException e) {
                    // clean up if error on stop (e.g. stop called before start)
                    if (audioFileExists()) {
                        deleteAudioFile();
                    }
                } finally {
                    mRecorder.reset();
                    mRecorder.release();
                    mIsRecording = false;
                }

            }
        }
        mBtnRecord.setTag(false);
    }

    /**
     * Returns false when there is no file to delete; callers use this to decide whether to grey
     * out play and remove.
     */
    private boolean deleteAudioFile() {
        File file = new File(mFilePath);
        return file.delete();
    }

    private boolean audioFileExists() {
        File file = new File(mFilePath);
        return file.exists();
    }

    private boolean hasMicrophone() {
        PackageManager pmanager = this.getActivity().getPackageManager();
        return pmanager.hasSystemFeature(
                PackageManager.FEATURE_MICROPHONE);
    }

    /**
     * Playback is asynchronous: prepareAsync returns at once, and onPrepared starts the player. A
     * partial wake lock keeps the CPU running while the clip plays.
     */
    private void startPlaying() {
        Timber.d("startPlaying()");
        mBtnPlay.setImageResource(R.drawable.btn_pause_blue);
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setWakeMode(getActivity().getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mPlayer.setDataSource(mFilePath);

            // prepare and start play when prepared
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnErrorListener(this);

            mPlayer.setOnCompletionListener(this);
            mPlayer.prepareAsync();
        } catch (IOException e) {
            Timber.e("prepare() failed");
        }
    }

    /**
     * Releasing frees the player and its wake lock. onPause relies on this and also clears the
     * field.
     */
    private void stopPlaying() {
        Timber.d("stopPlaying()");
        mBtnPlay.setImageResource(R.drawable.btn_play_blue);
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

        Timber.d("prepared");

        mPlayer.start();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Resets the player after an error. Returning true marks the error as handled, so
        // MediaPlayer does not call onCompletion afterwards.
        mPlayer.reset();

        Timber.d("Playback failed - reset");

        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When the clip ends, the icon and tag go back to idle, so the next tap on play calls
        // startPlaying, which creates a new player.
        mBtnPlay.setImageResource(R.drawable.btn_play_blue);
        mBtnPlay.setTag(false);
        Timber.d("Playback finished");
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void observeMessageToOe3() {

    }

}
