package com.ralnevio.common;

/**
 * Implemented by the activity that hosts a camera fragment.
 */
public interface CameraCallbacks {
    void onFrame(byte[] frame);

    void onCameraOpened(boolean isCameraOpened);
}
