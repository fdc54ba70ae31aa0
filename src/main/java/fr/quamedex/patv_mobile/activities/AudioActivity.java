/*
 * Records one voice message into a private file, plays it back, and uploads it. mRecorder is
 * non-null while recording and mPlayer is non-null while playing, so each button toggles on that
 * field alone. mHasRecord tells whether the file holds a finished recording. Every state change
 * ends in updateUI, which derives the button icons, the play button's visibility and the send
 * button's state from those three fields. Sending reads the whole file and posts it as a multipart
 * request. The progress overlay then gives way to a check or cross popup.
 */
package fr.quamedex.patv_mobile.activities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.quamedex.patv_mobile.Models.App;
import fr.quamedex.patv_mobile.R;
import fr.quamedex.patv_mobile.http_requests.MultipartRequest;
import fr.quamedex.patv_mobile.http_requests.WebConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records a voice message, lets the user listen to it, and sends it for the cared person of
 * AudioListActivity (idAide). The screen returns RESULT_OK once the message is sent.
 */
public class AudioActivity extends BaseActivity {

    /**
     * Lets onRequestPermissionsResult tell this microphone request apart from any other permission
     * result.
     */
    private static final int RECORD_AUDIO_REQ = 127;

    private ImageView mRecordButton;
    private ImageView mPlayButton;
    private TextView mStatusTextView;
    private LinearLayout mSendLayout;

    /**
     * Non-null exactly between a successful start and stopRecording, which is what the record
     * button and updateUI test.
     */
    private MediaRecorder mRecorder;
    private MediaPlayer mPlayer;
    private File mAudioFile;
    /**
     * Cleared when a new recording begins and set only when stop() succeeds, so a failed or
     * interrupted take is never offered for playback or sending.
     */
    private boolean mHasRecord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio);

        // Each recording overwrites the previous one in the app's private files.
        mAudioFile = new File(getFilesDir(), "audio_message.m4a");

        mRecordButton = findViewById(R.id.recordButton);
        mPlayButton = findViewById(R.id.playButton);
        mStatusTextView = findViewById(R.id.statusTextView);
        mSendLayout = findViewById(R.id.sendLayout);

        mRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRecorder != null) {
                    stopRecording();
                } else {
                    startRecordingIfAllowed();
                }
            }
        });
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer != null) {
                    stopPlaying();
                } else {
                    startPlaying();
                }
            }
        });
        mSendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAudioFile();
            }
        });

        // mHasRecord starts false, so a file left by an earlier visit is not offered until a new
        // recording succeeds.
        updateUI();
    }

    @Override
    protected void onPause() {
        // Leaving the screen ends the recording, which is kept, and the playback.
        stopRecording();
        stopPlaying();
        super.onPause();
    }

    private void startRecordingIfAllowed() {
        // Already granted: recording starts at once. Otherwise the system asks, and the answer
        // arrives in onRequestPermissionsResult, which starts recording if it was granted.
        if (ContextCompat.checkSelfPermission(mThisActivity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startRecording();
        } else {
            ActivityCompat.requestPermissions(mThisActivity, new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO_REQ);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == RECORD_AUDIO_REQ) {
            // An empty grantResults array, as when the request is interrupted, is treated like a
            // refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRecording();
            } else {
                mStatusTextView.setText(R.string.microPermissionRefused);
            }
        }
    }

    private void startRecording() {
        // Ends any playback before the recorder overwrites the same file.
        stopPlaying();
        mHasRecord = false;
        mRecorder = new MediaRecorder();
        // MediaRecorder needs this order: source, format, encoder, output file, prepare, start. A
        // call out of order throws an IllegalStateException, which the catch below handles like
        // any other start failure.
        try {
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setOutputFile(mAudioFile.getAbsolutePath());
            mRecorder.prepare();
            mRecorder.start();
            mStatusTextView.setText(R.string.recordingInProgress);
        } catch (IOException | RuntimeException e) {
            // Releasing here frees the microphone. Setting the field to null makes the record
            // button show start again.
            mRecorder.release();
            mRecorder = null;
            mStatusTextView.setText(R.string.recordingFailed);
        }
        updateUI();
    }

    private void stopRecording() {
        if (mRecorder == null) return;
        try {
            mRecorder.stop();
            mHasRecord = true;
            mStatusTextView.setText(R.string.audioMessageRecorded);
        } catch (RuntimeException e) {
            // stop() throws when nothing was recorded, for example after a very short tap.
            mStatusTextView.setText(R.string.recordingFailed);
        }
        // Release runs on both paths, so the recorder is never kept after stop, whether or not
        // anything was saved.
        mRecorder.release();
        mRecorder = null;
        updateUI();
    }

    private void startPlaying() {
        // Without a finished recording there is nothing valid to play, so the tap does nothing.
        if (!mHasRecord) return;
        mPlayer = new MediaPlayer();
        // When playback reaches the end, the player is released and the play icon switches back.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopPlaying();
            }
        });
        try {
            mPlayer.setDataSource(mAudioFile.getAbsolutePath());
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException | RuntimeException e) {
            // A file that cannot be opened or prepared just releases the player and shows play
            // again.
            stopPlaying();
        }
        updateUI();
    }

    private void stopPlaying() {
        // Does nothing harmful when idle, which lets onPause and startRecording call it
        // unconditionally.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        updateUI();
    }

    /**
     * The record button shows stop while recording. Listening and sending are offered only once a
     * message is recorded and the recorder is idle.
     */
    @Override
    protected void updateUI() {
        boolean ready = mHasRecord && mRecorder == null;
        mRecordButton.setImageResource(mRecorder != null ? R.drawable.record_stop : R.drawable.record_start);
        mPlayButton.setImageResource(mPlayer != null ? R.drawable.pause_record : R.drawable.play_record);
        mPlayButton.setVisibility(ready ? View.VISIBLE : View.INVISIBLE);
        mSendLayout.setEnabled(ready);
        mSendLayout.setBackgroundColor(ContextCompat.getColor(mThisActivity, ready ? R.color.primary : R.color.holder_light_gray));
    }

    /**
     * Loads the whole file into memory in 8192-byte chunks. For example, a 20000-byte file takes
     * reads of 8192, 8192 and 3616 bytes before read returns -1.
     */
    private byte[] readAudioFile() throws IOException {
        FileInputStream in = new FileInputStream(mAudioFile);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Sends request 14 as a multipart upload. On success the screen closes with RESULT_OK after
     * the popup; on error it stays open so the send can be retried.
     */
    private void sendAudioFile() {
        byte[] audio;
        try {
            // If the file cannot be read, nothing is sent and no overlay is shown.
            audio = readAudioFile();
        } catch (IOException e) {
            mStatusTextView.setText(R.string.recordingFailed);
            return;
        }

        // InfoManager keeps one overlay at a time, so the popup shown by either callback replaces
        // this spinner.
        App.getInstance().getInfoManager().showProgress(mThisActivity, getString(R.string.sending));
        MultipartRequest request = WebConstants.createMultiPartRequest(mThisActivity, 14,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        // The Runnable runs once the popup goes away, by touch or after
                        // POPUP_DURATION, so the screen closes only after the user has seen the
                        // confirmation.
                        App.getInstance().getInfoManager().showPopupCheck(mThisActivity, getString(R.string.audioMessageSent), new Runnable() {
                            @Override
                            public void run() {
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // No onDismiss here: the screen stays open with the recording kept, so the user
                // can tap send again.
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
            }
        });

        HashMap<String, String> headers = new HashMap<String, String>();
        // The stored token is sent as is. It is an empty string when none is stored.
        headers.put("Authorization",
                getSharedPreferences("PATV_Mobile_prefs", Context.MODE_PRIVATE)
                        .getString("fr.quamedex.patv_mobile.token", ""));
        request.addHeaders(headers);

        // The part name "audio" and the audio/mp4 type match the MPEG-4 container and AAC encoding
        // set in startRecording.
        request.setFile("audio", audio, "audio/mp4");

        JSONObject jsonRequest = new JSONObject();
        try {
            // The id comes from AudioListActivity's static field. If put fails, the request is
            // sent without cared_id.
            jsonRequest.put("cared_id", AudioListActivity.idAide);
        }
        catch (JSONException e) {}
        request.addParams(jsonRequest);

        App.getInstance().addToRequestQueue(request);
    }
}
