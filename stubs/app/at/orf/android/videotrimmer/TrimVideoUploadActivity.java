// Stand-in for ORF's video trimmer screen, which can't be had: it takes "extra_video_path" and answers RESULT_OK
// with the video it was given, untrimmed, under MessageToOe3Fragment.REQUEST_TRIMMED_VIDEO_PATH.
package at.orf.android.videotrimmer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import at.orf.android.legacy.message.MessageToOe3Fragment;

public class TrimVideoUploadActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        result.putExtra(MessageToOe3Fragment.REQUEST_TRIMMED_VIDEO_PATH, getIntent().getStringExtra("extra_video_path"));
        setResult(RESULT_OK, result);
        finish();
    }
}
