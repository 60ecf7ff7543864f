/*
 * Base activity that passes camera preview frames to a VideoEncoder while recording is on. Frames
 * are encoded only when videoEncoder and cameraFragment are set, isStartRecording is true and
 * startVideoOrientation is not -1. setupVideoEncoderSettings sizes the output from the fragment's
 * frame dimensions and resets the frame timer, and a finishActivity broadcast or a call to
 * completeVideoEncoder ends encoding with the current videoStatus.
 */
package com.ralnevio.common;

import android.content.Intent;
import android.hardware.Camera;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.common.video.Encoder;
import com.ralnevio.common.video.VideoEncoder;

/**
 * Provides video encoding functionality.
 */
public abstract class VideoRecordingActivity extends CommonBaseActivity {
    protected VideoEncoder videoEncoder;
    protected int videoStatus = Encoder.VIDEO_DEFAULT;
    protected boolean isStartRecording = false;
    protected RegCameraFragment cameraFragment;
    private long lastFrameTime;
    /**
     * -1 means not yet captured; addFrameToEncoder drops frames until it is set.
     */
    protected int startVideoOrientation = -1; //Telephone's orientation when start recording

    @Override
    public void performBroadcast(Intent intent) {
        String event = intent.getAction();
        if(event == null || event.isEmpty()) return;
        switch (event) {
            // Encoding is finished before the base class handles the broadcast.
            case "finishActivity":
                completeVideoEncoder();
                break;
        }
        super.performBroadcast(intent);
    }

    public void addFrameToEncoder(byte[] data) {
        if(videoEncoder == null) return;
        if(!this.isStartRecording || startVideoOrientation == -1) return;

        long presentationTime = 0;
        // The time passed is the gap since the previous frame, not an absolute timestamp: the
        // first frame after setup gets 0, and frames at 1000 and 1033 ms give 33.
        if(lastFrameTime > 0) {
            presentationTime = System.currentTimeMillis()-lastFrameTime;
            RegulaLog.d( "Performance: Time between video frames " + presentationTime);
        }
        lastFrameTime = System.currentTimeMillis();

        videoEncoder.addFrame(data, presentationTime, startVideoOrientation, cameraFragment.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    protected void setupVideoEncoderSettings() {
        if(videoEncoder == null) return;

        lastFrameTime = 0;
        videoEncoder.setOutputSize(cameraFragment.getFrameWidth(), cameraFragment.getFrameHeight());
        // Horizontal only when the sensor is at 90 or 270 and recording began at orientation 0; at
        // sensor 90 with a start orientation of 90 it is false.
        videoEncoder.setPhoneHorizontal((cameraFragment.getCameraOrientation() == 90 || cameraFragment.getCameraOrientation() == 270) && startVideoOrientation == 0);
    }

    protected void completeVideoEncoder() {
        RegulaLog.d("Complete video encode");
        if(videoEncoder == null) return;
        videoEncoder.finishEncode(videoStatus);
    }
}
