/*
 * Hosts a camera fragment picked by intent extras and records its frames into a video file.
 * onCreate chooses the Camera1 or Camera2 fragment, attaches it and builds the encoder into fields
 * inherited from VideoRecordingActivity. The fragment then calls back: onCameraOpened starts
 * encoding on the first successful open, and onFrame passes each frame to the base class's
 * addFrameToEncoder.
 */
package com.ralnevio.example;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;

import com.ralnevio.common.Camera2Fragment;
import com.ralnevio.common.CameraCallbacks;
import com.ralnevio.common.CameraFragment;
import com.ralnevio.common.VideoRecordingActivity;
import com.ralnevio.common.enums.CommonKeys;
import com.ralnevio.common.video.Encoder;
import com.ralnevio.common.video.VideoEncoder;

import java.io.File;

/**
 * Example host: shows a camera fragment, records its frames once the camera opens, and opens the
 * .mp4 when a "finishActivity" broadcast has completed the recording.
 */
public class ExampleActivity extends VideoRecordingActivity implements CameraCallbacks {
    public static final String USE_CAMERA2 = "useCamera2";
    public static final String FIXED_VIDEO_SIZE = "fixedVideoSize";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Both extras default to true, so a launch without them still opens the camera; finishing
        // and returning here leaves the fragment and encoder unset.
        if (!intent.getBooleanExtra(CommonKeys.IS_CAMERA_AVAILABLE, true) || !intent.getBooleanExtra(CommonKeys.IS_CAMERA_ALLOWED, true)) {
            finish();
            return;
        }
        // The Camera1 fragment is the default when USE_CAMERA2 is absent.
        cameraFragment = intent.getBooleanExtra(USE_CAMERA2, false) ? new Camera2Fragment() : new CameraFragment();
        // commitNow attaches the fragment synchronously instead of on a later pass of the main
        // looper.
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, cameraFragment).commitNow();
        // The encoder is given a "video" path under the app's private files directory.
        videoEncoder = new VideoEncoder(this, intent.getBooleanExtra(FIXED_VIDEO_SIZE, false), new File(getFilesDir(), "video").getPath());
    }

    @Override
    public void onCameraOpened(boolean isCameraOpened) {
        // Only the first successful open starts encoding; a failed open, or any open after
        // recording has begun, leaves the running encoder alone.
        if (!isCameraOpened || isStartRecording) return;
        startVideoOrientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 0 : 2;
        setupVideoEncoderSettings();
        videoEncoder.startEncode(new Encoder.EncoderListener() {
            @Override
            public void videoEncodingFinished(int state, String outputFile) {
                // Other end states open nothing.
                if (state == Encoder.STATE_FINISHED) {
                    startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(outputFile)), "video/mp4"));
                }
            }
        });
        isStartRecording = true;
    }

    @Override
    public void onFrame(byte[] frame) {
        addFrameToEncoder(frame);
    }
}
