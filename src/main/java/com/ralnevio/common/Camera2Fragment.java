/*
 * Drives a Camera2 device behind the RegCameraFragment interface, showing a live preview and
 * handing each preview frame to callers as NV21 bytes, or as a Bitmap when a still picture is
 * taken. openCameraAndPreview starts two handler threads and opens the camera, either at once or
 * when the TextureView's surface appears; onOpened then builds a capture session that feeds both
 * the TextureView and an ImageReader. Settings methods edit one shared request builder and push it
 * with setRepeatingRequest or a one-shot sendSingleCapture. Frames pass from the camera thread to
 * a frame thread for conversion, then to the main HANDLER for delivery. mCurrentState ties these
 * together: the capture callback reads it for focus handling, and the frame listener reads it to
 * choose between a preview frame and a picture. releaseCamera undoes the whole setup in reverse.
 */
package com.ralnevio.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.ralnevio.common.utils.Camera2Image;
import com.ralnevio.common.utils.CameraUtil;
import com.ralnevio.common.utils.RegulaLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Camera2 implementation of the fragment's camera contract. The capture callback, the image
 * listener and the session callback run on mBackgroundHandler's thread, frame conversion runs on
 * mFrameBackgroundHandler, and all UI work and callbacks to the host are posted to HANDLER.
 */
public class Camera2Fragment extends RegCameraFragment{
    /**
     * The ImageReader receives YUV_420_888, and each frame is converted to NV21 before delivery,
     * which is why getFrameFormat reports NV21.
     */
    private static final int PREVIEW_FORMAT = ImageFormat.YUV_420_888;

    /**
     * States for mCurrentState. PREVIEW records sensor values, WAITING_LOCK is entered by
     * lockFocus, AUTO_FOCUS watches the AF state until a touch-focus result arrives, and
     * PICTURE_TAKEN makes the next frame a Bitmap for onPictureTaken.
     */
    private static final int STATE_PREVIEW = 0;
    private static final int STATE_WAITING_LOCK = 1;
    private static final int STATE_AUTO_FOCUS = 2;
    private static final int STATE_PICTURE_TAKEN = 3;

    /**
     * Read by the capture callback and by the image listener. The image listener copies it before
     * posting work, so a frame keeps the state it arrived under.
     */
    private int mCurrentState;

    /**
     * Frame-in-flight gate. It is cleared when a frame is accepted and set again after delivery on
     * the main thread, or on the frame thread if the Bitmap fails, so frames that arrive meanwhile
     * are closed and dropped rather than queued.
     */
    private boolean isReadyToNextFrame = true;

    private CameraManager mCameraManager;
    private CameraDevice mCameraDevice;
    private TextureView mTextureView;
    private ImageReader mImageReader;
    private CameraCaptureSession mCameraCaptureSession;
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private CameraCharacteristics mCharacteristics;

    /**
     * Holds the crop and metering regions last computed, so that zoom and touch focus can be
     * applied to whichever builder is current.
     */
    private final CameraSettings mCameraSettings = new CameraSettings();

    private Size mPreviewSize;

    /**
     * Sensor readings cached from capture results, but only while in STATE_PREVIEW. Times are in
     * seconds. They stay null until the first result that carries them.
     */
    private Float mExposureTime;
    private Float mAperture;
    private Float mFrameDuration;
    private Integer mSensorSensitivity;

    private HandlerThread mBackgroundThread;
    private HandlerThread mFrameBackgroundThread;
    private Handler mBackgroundHandler;
    private Handler mFrameBackgroundHandler;

    /**
     * All SurfaceTexture output sizes for the open camera. updateFrameResolutionSize picks a new
     * size from these, so it relies on openCamera having filled them.
     */
    private Size[] mOutputSizes;

    /**
     * The ISO from the previous capture result and a count of repeats. Both feed the
     * isExposureStable check and are reset in releaseCamera.
     */
    private int prevExposure;
    private int exposureCounter = 0;
    /**
     * A run of repeats longer than this marks exposure as stable, so that takes five results in a
     * row with the same ISO.
     */
    private final int EXPOSURE_ATTEMPTS_CONST = 3;

    private Surface previewSurface;

    /**
     * Becomes true on the first accepted frame, which makes the TextureView visible again after
     * releaseCamera hid it. It is reset on release, so each reopen shows the view only once frames
     * flow.
     */
    private boolean hasReceivedFrame = false;

    /**
     * The TextureView's measured size, captured after the first layout pass in onViewCreated.
     * onOpened passes it to setupPreviewLayoutParams together with the chosen preview size.
     */
    private int originalTextureViewWidth;
    private int originalTextureViewHeight;

    private TextureView.SurfaceTextureListener mSurfaceTextureListener
            = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // This path is used only when openCameraAndPreview found the surface not yet
            // available. openCamera returns early if a device is already open, so a repeated
            // callback does no harm.
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) { }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) { }

    };

    /**
     * Receives the result of CameraManager.openCamera on the background thread. Disconnect and
     * error both close the device and clear the ready flags, so later setters find a null device
     * and return.
     */
    private CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            // The session is requested before isCameraOpened is set. createPreviewSession needs
            // mCameraDevice, and it finishes asynchronously in onConfigured.
            mCameraDevice = camera;
            createPreviewSession();
            isCameraOpened = true;

            // Layout and the host callback touch views, so they are posted to the main handler.
            // mPreviewSize was fixed in openCamera before the device was opened.
            HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    setupPreviewLayoutParams(previewParent,
                            originalTextureViewWidth, originalTextureViewHeight,
                            mPreviewSize.getWidth(), mPreviewSize.getHeight());

                    if (mCallbacks != null) {
                        mCallbacks.onCameraOpened(isCameraOpened);
                    }
                }
            });
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            camera.close();
            isPreviewReady = false;
            isCameraOpened = false;
            mCameraDevice = null;
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            camera.close();
            isPreviewReady = false;
            isCameraOpened = false;
            mCameraDevice = null;
        }

    };

    private long lastFrameTime;
    /**
     * Per-frame pipeline. The image is copied into a Camera2Image on the camera thread, converted
     * on the frame thread, and delivered on the main thread. Only one frame is in flight at a
     * time.
     */
    private ImageReader.OnImageAvailableListener mOnImageAvailableListener
            = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader imageReader) {
            RegulaLog.d("Received new image");
            long beginTime = System.currentTimeMillis();

            RegulaLog.d("Performance: onImageAvailable duration between frame = " + (beginTime - lastFrameTime));
            lastFrameTime = System.currentTimeMillis();

            // Returns null when the reader has no new image. Each acquired image is closed on
            // every path below, because the reader was built with room for only three images.
            Image img = imageReader.acquireNextImage();

            if (img == null) {
                RegulaLog.d("Image object is null");
                return;
            }

            // Dropping here, instead of queuing, keeps latency bounded when conversion or the host
            // callback is slower than the camera.
            if (!isReadyToNextFrame) {
                RegulaLog.d("onImageAvailable is busy, skip Image frame");
                img.close();
                return;
            }

            // Done once per open. It reveals a view that releaseCamera set to INVISIBLE, so a
            // stale frame is not shown while the camera restarts.
            if (!hasReceivedFrame) {
                hasReceivedFrame = true;
                HANDLER.post(() -> {
                    if (mTextureView.getVisibility() == View.INVISIBLE) {
                        mTextureView.setVisibility(View.VISIBLE);
                    }
                });
            }

            isReadyToNextFrame = false;

            // The pixel data is copied out first so the Image can be closed at once and its buffer
            // returned to the reader before the slower work starts.
            final Camera2Image camera2Image = Camera2Image.createFrameYV(img);
            img.close();

            long elapsedTime = System.currentTimeMillis() - beginTime;
            RegulaLog.d(String.format("Performance: Getting camera frame to Camera2Image object: %1$d ms", elapsedTime));

            final int state = mCurrentState;
            mFrameBackgroundHandler.post(() -> {
                long startTime = System.currentTimeMillis();
                // Converted to NV21, the format reported by getFrameFormat. It is sized by
                // mPreviewSize, which is why the Bitmap below uses getFrameWidth and
                // getFrameHeight.
                final byte[] bytes = CameraUtil.convertFromCamera2(camera2Image);

                RegulaLog.d(String.format("Performance: Convert Image frame to NV21: %1$d ms", (System.currentTimeMillis() - startTime)));

                Bitmap bitmap = null;
                // Only a picture-taken frame is turned into a Bitmap. A failed or null Bitmap
                // reopens the gate and skips delivery, so the host gets no onPictureTaken for that
                // frame.
                if (state == STATE_PICTURE_TAKEN) {
                    try {
                        bitmap = CameraUtil.nv21toBitmap(bytes, getFrameWidth(), getFrameHeight());
                    } catch (Exception ex) {
                        RegulaLog.d(ex);
                    }
                    if (bitmap == null) {
                        isReadyToNextFrame = true;
                        return;
                    }
                }

                final Bitmap finalBitmap = bitmap;

                // Both delivery paths run on the main thread, and the gate is reopened there, only
                // after the host callback returns.
                HANDLER.post(() -> {
                    if (state == STATE_PICTURE_TAKEN) {
                        onPictureTaken(finalBitmap);
                    } else {
                        long stT = System.currentTimeMillis();
                        notifyWithFrame(bytes);
                        RegulaLog.d(String.format("Performance: Notify callback with frame: %1$d ms", (System.currentTimeMillis() - stT)));
                    }

                    RegulaLog.d(String.format("Performance: Full processing of one frame: %1$d ms", (System.currentTimeMillis() - beginTime)));
                    isReadyToNextFrame = true;
                });
            });
        }
    };

    /**
     * Shared by every repeating and single preview request. It logs sensor values, tracks exposure
     * stability and focus movement, and completes touch-focus requests.
     */
    private CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {

        // The last non-null AF state seen, kept across results. Completion is reported only on a
        // change, so one lock is not reported on every frame.
        private int lastAfState = -1;

        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                @NonNull CaptureRequest request,
                @NonNull TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);

            Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
            Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
            Integer iso = result.get(CaptureResult.SENSOR_SENSITIVITY);
            Long exposure = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
            Long frameDuration = result.get(CaptureResult.SENSOR_FRAME_DURATION);
            Float aperture = result.get(CaptureResult.LENS_APERTURE);

            StringBuilder logInfo = new StringBuilder();
            if (iso != null) {
                logInfo.append("iso: ").append(iso);
            }
            if (exposure != null) {
                logInfo.append(" | exposure time: ").append(CameraUtil.getExposureTimeString(exposure));
            }
            if (afState != null) {
                logInfo.append(" | af: ").append(afState);
            }
            if(aperture != null) {
                logInfo.append(" | aperture: ").append(aperture);
            }

            RegulaLog.d(logInfo.toString());

            // Exposure counts as stable once the ISO stays unchanged for several frames
            if (iso != null && iso == prevExposure) {
                // Trace with ISO 100 on each frame: the first result sets prevExposure to 100 and
                // the count to 0, the next four raise it to 1 through 4, and the fifth result
                // exceeds 3 and marks exposure stable.
                if (++exposureCounter > EXPOSURE_ATTEMPTS_CONST) {
                    isExposureStable = true;
                    RegulaLog.d("exposure completed");
                }
                prevExposure = iso;
            }
            else {
                // A null ISO counts as 0 and clears stability, so a device that never reports ISO
                // never becomes stable.
                prevExposure = iso != null ? iso : 0;
                exposureCounter = 0;
                isExposureStable = false;
            }

            if (mCurrentState != STATE_AUTO_FOCUS) {
                // Outside touch focus, isFocusMoving follows the auto-exposure state: it is true
                // while AE is SEARCHING and false otherwise, including when the state is null.
                isFocusMoving = (aeState != null && aeState == CaptureResult.CONTROL_AE_STATE_SEARCHING);
                if (isFocusMoving) {
                    RegulaLog.d("Camera is focusing");
                }
            }

            switch (mCurrentState) {
                case STATE_PREVIEW: {
                    if (exposure != null) {
                        // Exposure and frame duration arrive in nanoseconds and are stored in
                        // seconds, so 33,333,333 ns is kept as about 0.0333 s.
                        mExposureTime = (float) exposure / 1000000000;
                    }
                    if (aperture != null) {
                        mAperture = aperture;
                    }
                    if (iso != null) {
                        mSensorSensitivity = iso;
                    }
                    if (frameDuration != null) {
                        mFrameDuration = (float) frameDuration / 1000000000;
                        RegulaLog.d("mFrameDuration: " + mFrameDuration);
                    }
                    break;
                }
                // The lock result is checked here, but no state change or callback follows from
                // it.
                case STATE_WAITING_LOCK: {
                    if (afState != null
                            && (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState
                            || CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState)) {
                        if (aeState != null && aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                            //Auto exposure converged
                        } else {
                            //Auto exposure not converged
                        }
                    }
                    break;
                }
                case STATE_AUTO_FOCUS: {
                    // A passive scan means focus is still moving, so the result is ignored and the
                    // state stays AUTO_FOCUS.
                    if (afState != null && afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN) {
                        break;
                    }
                    // A device that reports no AF state has its focus treated as succeeded at
                    // once.
                    if(afState == null) {
                        internalAutoFocusCompleted(true);
                        break;
                    }
                    if(afState != lastAfState) {
                        if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                                || afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED
                                || afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED) {
                            // Focus counts as a success only when it ends focused, either locked
                            // or passive. NOT_FOCUSED_LOCKED still completes the request, but with
                            // false.
                            boolean focusSuccess = afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                                    || afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED;
                            internalAutoFocusCompleted(focusSuccess);
                        }
                    }
                    break;
                }
            }
            // Updated after the switch, so the comparison above sees the previous frame's state.
            if(afState != null && afState != lastAfState) {
                lastAfState = afState;
            }
        }

    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The CameraManager is fetched once here and used by openCamera, changeFocus and
        // isZoomSet, so those need onCreate to have run.
        mCameraManager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTextureView = view.findViewById(R.id.texture);
        previewParent = view.findViewById(R.id.previewParent);

        // Measured sizes are zero until layout, so they are read in a posted runnable after the
        // first layout pass.
        mTextureView.post(new Runnable() {
            @Override
            public void run() {
                originalTextureViewHeight = mTextureView.getMeasuredHeight();
                originalTextureViewWidth = mTextureView.getMeasuredWidth();
            }
        });
    }

    @Override
    protected void openCameraAndPreview() {
        // The handler threads must exist before openCamera, which passes mBackgroundHandler to the
        // reader and to CameraManager.
        openBackgroundThread();
        if (mTextureView.isAvailable()) {
            openCamera();
        } else {
            mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
        }
    }

    @Override
    protected void releaseCamera() {
        // Repeating capture is stopped before the session closes. A failure here is only logged,
        // so teardown continues.
        if (mCameraCaptureSession != null) {
            try {
                mCameraCaptureSession.stopRepeating();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mCameraCaptureSession.close();
            mCameraCaptureSession = null;
        }
        // Targets are removed before the preview Surface is released. The builder is dropped, so
        // the next session starts from a fresh template.
        if (mPreviewRequestBuilder != null) {
            mPreviewRequestBuilder.removeTarget(previewSurface);
            if(mImageReader != null) {
                mPreviewRequestBuilder.removeTarget(mImageReader.getSurface());
            }
            mPreviewRequestBuilder = null;
            previewSurface.release();
            previewSurface = null;
        }
        mCharacteristics = null;
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }

        // Cancels any pending return to continuous focus, so it cannot fire on a closed session.
        removePendingContinuousFocusReset();

        // The view is hidden until the next first frame makes it visible. takingPicture and the
        // frame gate are reset, so a reopened camera does not stay blocked by a frame from the old
        // session.
        mTextureView.setVisibility(View.INVISIBLE);
        isCameraOpened = false;
        takingPicture = false;
        hasReceivedFrame = false;
        isReadyToNextFrame = true;

        mOutputSizes = null;

        // The threads are quit last, after the session, device and reader that post to them have
        // closed.
        closeBackgroundThread();
        exposureCounter = 0;
        prevExposure = 0;
    }

    @Override
    protected void makePhoto(final ShutterCallback shutterCallback) {
        if (shutterCallback != null) {
            HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    shutterCallback.onShutter();
                }
            });
        }
        captureStillPicture();
    }

    @Override
    protected void tryAutoFocus(final List<Area> areas) {
        if (mPreviewRequestBuilder == null || mCameraCaptureSession == null
                || mCharacteristics == null || !isAutoFocusAvailable
                || areas == null || areas.size() == 0) {return;}
        // Entering AUTO_FOCUS makes the capture callback stop reporting focus movement and watch
        // for a focus result instead.
        mCurrentState = STATE_AUTO_FOCUS;

        setupFocusFlags(false);

        // Regions are mapped into the current crop rectangle, so a touch point keeps its place on
        // screen when zoomed.
        Rect sensor_rect = getViewableRect();

        boolean has_focus = false;
        boolean has_metering = false;

        // The regions are written only if the device supports at least one AF region. Every area
        // becomes its own MeteringRectangle, so the count is not limited to the device maximum.
        if(mCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) > 0) {
            has_focus = true;
            mCameraSettings.afRegions = new MeteringRectangle[areas.size()];

            int i = 0;
            for(Area area : areas) {
                mCameraSettings.afRegions[i++] = CameraUtil.convertAreaToMeteringRectangle(sensor_rect, area);
            }

            mCameraSettings.setAFRegions(mPreviewRequestBuilder);
        }
        else {
            mCameraSettings.afRegions = null;
        }

        if(mCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) > 0) {
            has_metering = true;
            mCameraSettings.aeRegions = new MeteringRectangle[areas.size()];

            int i = 0;
            for(Area area : areas) {
                mCameraSettings.aeRegions[i++] = CameraUtil.convertAreaToMeteringRectangle(sensor_rect, area);
            }

            mCameraSettings.setAERegions(mPreviewRequestBuilder);
        }
        else {
            mCameraSettings.aeRegions = null;
        }

        // The new regions are pushed before the trigger sequence below, so focusing starts with
        // them in place.
        if(has_focus || has_metering) {
            setRepeatingRequest();
        }

        // Touch focus switches AF from continuous to AUTO. IDLE is pushed as the repeating request
        // first, so the START below is the only trigger the camera sees.
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                CameraMetadata.CONTROL_AF_TRIGGER_IDLE);

        setRepeatingRequest();

        // START is sent once, as a single capture. The capture callback reports the outcome
        // through internalAutoFocusCompleted.
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                CameraMetadata.CONTROL_AF_TRIGGER_START);

        sendSingleCapture();

        // reset flags
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
    }

    @Override
    public float changeFocus(final int progress) {
        try {
            // Cancelling auto focus first means a pending touch-focus result is not reported after
            // manual focus is set.
            cancelAutoFocus();
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
            // Characteristics are read again for the current camera id because mCharacteristics
            // may be null here.
            CameraCharacteristics ch = mCameraManager.getCameraCharacteristics(String.valueOf(getCamId()));
            float minFocusDistance = ch.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
            float hyperfocalDistance = ch.get(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE);

            // Camera2 focus distance is in diopters. Progress 0 gives the hyperfocal distance and
            // 100 gives the minimum focus distance, which is the closest focus. With minimum 10
            // and hyperfocal 0.5, progress 50 gives 0.5 + 9.5 × 0.5 = 5.25.
            float focusDistance = hyperfocalDistance + (minFocusDistance - hyperfocalDistance) * ( progress / 100f);

            mPreviewRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, focusDistance);
            // The value returned is read back from the builder. If the characteristics lookup
            // fails, the method returns 0 instead.
            float currentFocusDistance = mPreviewRequestBuilder.get(CaptureRequest.LENS_FOCUS_DISTANCE);

            setRepeatingRequest();

            return currentFocusDistance;
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int getViewResourceId() {
        return R.layout.reg_fragment_camera2;
    }

    @Override
    public int getFrameWidth() {
        return mPreviewSize.getWidth();
    }

    @Override
    public int getFrameHeight() {
        return mPreviewSize.getHeight();
    }

    @Override
    public int getPictureWidth() { return getFrameWidth(); }

    @Override
    public int getPictureHeight() { return getFrameHeight(); }

    @Override
    public int getFrameFormat() {
        return ImageFormat.NV21;
    }

    @Override
    public Float getSensorExposureTime() {
        return mExposureTime;
    }

    @Override
    public Float getAperture() {
        return mAperture;
    }

    @Override
    public Float getSensorFrameDuration() {
        return mFrameDuration;
    }

    @Override
    public Integer getSensorSensitivity() {
        return mSensorSensitivity;
    }

    @Override
    public void flashLight(final boolean on) {
        // Torch changes are sent only once the session has been configured, since isPreviewReady
        // is set in onConfigured.
        if (!checkIfTorchAvailable() || !isPreviewReady || mPreviewRequestBuilder == null || mCameraCaptureSession == null) {
            return;
        }

        mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, on ?
                CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);

        setRepeatingRequest();
    }

    @Override
    public boolean isFlashLightOn() {
        if (mPreviewRequestBuilder == null) {
            return false;
        }
        Integer flashMode = mPreviewRequestBuilder.get(CaptureRequest.FLASH_MODE);
        return flashMode != null && flashMode.equals(CaptureRequest.FLASH_MODE_TORCH);
    }

    @Override
    public void updateFrameResolutionSize(boolean isMax) {
        // isMaxPreviewSize returns false here, so a call with false returns at once and only true
        // rebuilds the reader and the session.
        if (isMax == isMaxPreviewSize()) {
            return;
        }
        mPreviewSize = chooseOutputSize(mOutputSizes, isMax);
        // The old reader is kept until the new session exists. Closing it earlier would pull its
        // surface out from under the running session.
        ImageReader previousReader = mImageReader;
        // The reader is sized to the new preview size with the same format and three-image depth
        // as in openCamera.
        mImageReader = ImageReader.newInstance(mPreviewSize.getWidth(), mPreviewSize.getHeight(), PREVIEW_FORMAT, 3);
        mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler);
        createPreviewSession();
        // The new session has replaced the one that fed the previous reader.
        if (previousReader != null) previousReader.close();
    }

    @Override
    public boolean isUpdateResolutionCompleted() {
        return true;
    }

    @Override
    public boolean isUpdateSettingsCompleted() {
        return true;
    }

    @Override
    public boolean isMaxPreviewSize() {
        // Always false in this class, so updateFrameResolutionSize treats the current size as not
        // the maximum.
        return false;
    }

    @Override
    public void cameraConfigLocker(boolean isWhiteBalanceLock, boolean isExposureLock) {
        if (mPreviewRequestBuilder == null) {
            return;
        }
        // Both locks are pushed together, so each call sets AWB and AE. Passing false for one
        // unlocks it.
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, isWhiteBalanceLock);
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, isExposureLock);
        setRepeatingRequest();
    }

    @Override
    public void setZoom(final int value) {
        // The repeating request is sent only if isZoomSet wrote a new crop region, for example not
        // when the index is out of range.
        if (isZoomSet(value)) {
            setRepeatingRequest();
        }
    }

    @Override
    public void setExposureCompensation(int newExposure) {
        // Clamped to the device compensation range read in initCameraFeatures. The value is
        // counted in steps of mExposureStep, so with a range of −12 to 12, a request of 20 becomes
        // 12.
        if (newExposure < mMinExposure) {
            newExposure = mMinExposure;
        } else if (newExposure > mMaxExposure) {
            newExposure = mMaxExposure;
        }
        // mPreviewRequestBuilder is not null-checked here, so this needs an open session's
        // builder.
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, newExposure);
        setRepeatingRequest();
    }

    @Override
    public int getCurrentExposure() {
        // Returns 0 when no compensation has been set on the builder.
        return mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION) == null
                ? 0 : mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
    }

    @Override
    public void setIso(int iso) {
        // Manual ISO takes effect only with auto-exposure off, so AE is turned off first. It then
        // stays off until another call on the builder changes it.
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_OFF);
        mPreviewRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, iso);
        setRepeatingRequest();
    }

    @Override
    public void setExposureTime(long exposure) {
        // The exposure time is in nanoseconds and takes effect only with auto-exposure off. As
        // with setIso, AE remains off afterwards.
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_OFF);
        mPreviewRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, exposure);
        setRepeatingRequest();
    }

    @Override
    public void cancelAutoFocus() {
        if (mPreviewRequestBuilder == null) { return;}

        super.cancelAutoFocus();

        // CANCEL goes out once as a single capture, then the builder's trigger goes back to IDLE
        // so the repeating request does not cancel on every frame.
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);

        sendSingleCapture();

        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                CameraMetadata.CONTROL_AF_TRIGGER_IDLE);

        mCurrentState = STATE_PREVIEW;
        setRepeatingRequest();

        // The focus flags are restored after the state is back to PREVIEW and the idle request has
        // been pushed.
        setupFocusFlags(true);
    }

    @Override
    public void continuousFocusReset() {
        // Switch back to continuous picture focus after a manual focus request
        cancelAutoFocus();
        // After the cancel, the builder is moved back to continuous picture focus, undoing AUTO
        // mode from tryAutoFocus or AF off from changeFocus.
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        setRepeatingRequest();
    }

    @Override
    public void closeCamera() {
        super.closeCamera();
        // The mask view is shown again when the camera closes. openCamera hid it once opening had
        // started.
        View view = getView();
        if (view != null) {
            View maskView = view.findViewById(R.id.backgroundMaskView);
            if (maskView != null) {
                maskView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void openCamera() {
        // Returns without opening when a device is already held, the fragment is detached, or
        // CAMERA permission is not granted. No callback is sent in these cases.
        if (mCameraDevice != null || getContext() == null || PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)) {
            return;
        }
        try {
            CameraCharacteristics cameraCharacteristics = null;

            // -1 means: pick the first back-facing camera, which assumes numeric ids. If none is
            // back-facing, the last camera listed is used.
            if (mCameraId == -1) {
                // Each id is parsed with Integer.parseInt, so a non-numeric id throws and is
                // caught below, where onCameraOpened(false) is reported.
                for (String cameraId : mCameraManager.getCameraIdList()) {
                    cameraCharacteristics = mCameraManager.getCameraCharacteristics(cameraId);
                    mCameraId = Integer.parseInt(cameraId);
                    Integer cameraLens = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                    if (cameraLens != null && cameraLens == CameraCharacteristics.LENS_FACING_BACK) {
                        break;
                    }
                }
            } else {
                cameraCharacteristics = mCameraManager.getCameraCharacteristics(String.valueOf(mCameraId));
            }

            // Sensor orientation and facing are stored in the base class's Camera1-style fields.
            cameraOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // The front lens maps to Camera1's front facing, every other lens to the back facing.
            cameraFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
                    ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;

            int hardwareLevel = cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            RegulaLog.d("Hardware level (full == 1, legacy == 2, limited == 0): " + hardwareLevel);

            StreamConfigurationMap streamConfigurationMap
                    = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            // Sizes are queried for SurfaceTexture output, and the chosen size is used for both
            // the preview surface and the ImageReader.
            mOutputSizes = streamConfigurationMap.getOutputSizes(SurfaceTexture.class);
            mPreviewSize = chooseOutputSize(mOutputSizes);
            RegulaLog.d("Chosen size: " + mPreviewSize.getWidth() + "*" + mPreviewSize.getHeight());

            // Initialize image processor
            mImageReader = ImageReader.newInstance(mPreviewSize.getWidth(), mPreviewSize.getHeight(), PREVIEW_FORMAT, 3);
            // Image callbacks run on the camera background thread, the same one that runs the
            // capture callbacks.
            mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler);

            // Torch, AF, zoom, exposure range and view angles are read before the device opens, so
            // they are set by the time onOpened runs.
            initCameraFeatures(cameraCharacteristics);

            // Opening completes asynchronously in mStateCallback on the background thread. A
            // failure here goes to the catch block.
            mCameraManager.openCamera(String.valueOf(mCameraId), mStateCallback, mBackgroundHandler);
            View view = getView();
            if(view != null) {
                // The mask is hidden as soon as opening has been requested, and the TextureView
                // stays hidden until the first frame.
                View maskView = view.findViewById(R.id.backgroundMaskView);
                if(maskView !=null) {
                    maskView.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Exception e) {
            RegulaLog.e(e);
            // Any failure while choosing, configuring or opening the camera is reported to the
            // host as not opened.
            if (mCallbacks != null) mCallbacks.onCameraOpened(false);
        }
    }

    private void initCameraFeatures(CameraCharacteristics cameraCharacteristics) {
        Boolean available = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        // A missing flash-availability value counts as no torch.
        isTorchAvailable = available == null ? false : available;

        Integer maxAfRegions = cameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        // Touch auto focus needs at least one AF metering region. The same key is checked again in
        // tryAutoFocus and CameraSettings.
        isAutoFocusAvailable = maxAfRegions != null && maxAfRegions.intValue() >= 1;

        float max_zoom = cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);

        // Any positive maximum digital zoom counts as supported, including 1.0, which gives a
        // ratio list of [100, 100].
        isZoomSupported = max_zoom > 0.0f;
        if (isZoomSupported) {
            int steps_per_2x_factor = 20;
            // The zoom range is split into 20 steps for each doubling. For a maximum of 4.0,
            // n_steps is 20 × log2(4) = 40 and the step factor is 4^(1/40) ≈ 1.035. The tiny
            // addend keeps an exact power of two from rounding down a step.
            int n_steps = (int) (steps_per_2x_factor * Math.log(max_zoom + 1.0e-11) / Math.log(2.0));
            double scale_factor = Math.pow(max_zoom, 1.0 / n_steps);
            RegulaLog.d("n_steps: " + n_steps);
            RegulaLog.d("scale_factor: " + scale_factor);
            mZoomRatios = new ArrayList<>();
            mZoomRatios.add(100);
            double zoom = 1.0;
            // Ratios are stored as percentages. The list starts at 100, adds n_steps − 1 geometric
            // steps, and ends at exactly the maximum, so a 4.0 maximum gives 41 entries, from 100
            // to 400.
            for (int i = 0; i < n_steps - 1; i++) {
                zoom *= scale_factor;
                mZoomRatios.add( (int)(zoom * 100) );
            }
            mZoomRatios.add( (int)(max_zoom * 100) );
            // mMaxZoom is the last index into mZoomRatios, not a ratio. setZoom takes indices in
            // this range.
            mMaxZoom = mZoomRatios.size()-1;
        }

        Range<Integer> exposure_range = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        // Compensation bounds are in steps. setExposureCompensation clamps to them.
        mMinExposure = exposure_range.getLower();
        mMaxExposure = exposure_range.getUpper();
        mExposureStep = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue();
        float[] focalLength = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        if(focalLength != null && focalLength.length > 0) {
            SizeF size = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);

            if (size != null) {
                float w = size.getWidth();
                float h = size.getHeight();

                // Field of view is 2·atan(size / 2f), using the first listed focal length. A 5.6
                // mm wide sensor with a 4.0 mm lens gives 2·atan(0.7) ≈ 1.222 rad, which is about
                // 70°.
                float horAngle = (float) (2 * Math.atan(w / (focalLength[0] * 2)));
                float verAngle = (float) (2 * Math.atan(h / (focalLength[0] * 2)));

                mHorizontalViewAngle = (float) Math.toDegrees(horAngle);
                mVerticalViewAngle = (float) Math.toDegrees(verAngle);
            }
            mFocalLength = focalLength[0];
        }

    }

    private void createPreviewSession() {
        try {
            // The TextureView buffer is resized to the preview size, so the preview and the
            // ImageReader frames share one resolution.
            SurfaceTexture surfaceTexture = mTextureView.getSurfaceTexture();
            surfaceTexture.setDefaultBufferSize(mPreviewSize.getWidth(),
                    mPreviewSize.getHeight());

            // Called again when the resolution changes, so the previous preview Surface is
            // released before a new one wraps the same texture.
            if (previewSurface != null) previewSurface.release();
            previewSurface = new Surface(surfaceTexture);

            // A fresh builder from the preview template discards earlier torch, exposure and focus
            // settings. Zoom is written again in onConfigured.
            mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewRequestBuilder.addTarget(previewSurface);
            mPreviewRequestBuilder.addTarget(mImageReader.getSurface());

            // Continuous picture focus is set unless the camera id is 2 on a device where
            // CameraUtil.isWP7Device is true. That case instead gets fixed ISO and exposure in
            // onConfigured.
            if (mCameraId != 2 || !CameraUtil.isWP7Device() ) {
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                        CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            }

            mCameraDevice.createCaptureSession(Arrays.asList(previewSurface, mImageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {
                            // The device can be closed before configuration completes. In that
                            // case the session is not adopted.
                            if (mCameraDevice == null) {
                                return;
                            }
                            // Apart from setting the default zoom, isZoomSet loads
                            // mCharacteristics. tryAutoFocus and getViewableRect need it, so when
                            // zoom is unsupported it stays null and touch focus returns early.
                            isZoomSet(getDefaultZoom());
                            mCameraCaptureSession = cameraCaptureSession;
                            setRepeatingRequest();

                            // For the same camera and device check as above, ISO 120 and a 10 ms
                            // exposure time (10,000,000 ns) are applied, each with AE turned off.
                            if (mCameraId == 2 && CameraUtil.isWP7Device()) {
                                setIso(120);
                                setExposureTime(10000000L);
                            }

                            // Only now does the preview count as ready, which is what flashLight
                            // checks before sending torch changes.
                            mCurrentState = STATE_PREVIEW;
                            isPreviewReady = true;
                        }

                        @Override
                        public void onConfigureFailed(
                                @NonNull CameraCaptureSession cameraCaptureSession) {
                            // On failure the preview stays not ready and no repeating request is
                            // started.
                            isPreviewReady = false;
                        }
                    }, mBackgroundHandler);
        } catch (Exception e) {
            RegulaLog.e(e);
        }
    }

    private void captureStillPicture() {
        if (mCameraDevice == null) {
            return;
        }
        try {
            // Preview repeating stops so the still request is not queued behind preview frames.
            mCameraCaptureSession.stopRepeating();

            final CaptureRequest.Builder captureBuilder =
                    mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // The still image targets only the ImageReader, so the picture arrives through
            // onImageAvailable like any other frame.
            captureBuilder.addTarget(mImageReader.getSurface());
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, getCameraOrientation());

            CameraCaptureSession.CaptureCallback captureCallback
                    = new CameraCaptureSession.CaptureCallback() {

                @Override
                public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                               @NonNull CaptureRequest request,
                                               @NonNull TotalCaptureResult result) {
                    try {
                        // Switching to PICTURE_TAKEN once the capture completes makes the next
                        // frame taken by the image listener become the Bitmap for onPictureTaken.
                        // Repeating then stops again.
                        mCurrentState = STATE_PICTURE_TAKEN;
                        mCameraCaptureSession.stopRepeating();
                    } catch (CameraAccessException e) {
                        RegulaLog.e(e);
                    }
                }
            };

            // Preview repeating is restarted right after the still capture is queued, and the
            // completion callback above then stops it.
            mCameraCaptureSession.capture(captureBuilder.build(), captureCallback, mBackgroundHandler);
            // This restart runs on the calling thread straight after capture() returns, before the
            // capture completes.
            setRepeatingRequest();
        } catch (CameraAccessException e) {
            RegulaLog.e(e);
        }
    }

    private void lockFocus() {
        if (mPreviewRequestBuilder == null || mCameraCaptureSession == null) {
            return;
        }
        // The AF trigger is sent once as a single capture. It is left as START in the builder, so
        // later repeating requests also carry it until something resets it.
        mCurrentState = STATE_WAITING_LOCK;
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
        sendSingleCapture();
    }

    private void unlockFocus() {
        if (mPreviewRequestBuilder == null || mCameraCaptureSession == null) {
            return;
        }
        mCurrentState = STATE_PREVIEW;
        // Back in PREVIEW, the capture callback records sensor values again. As in lockFocus, the
        // trigger stays in the builder after the single capture.
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
        sendSingleCapture();
    }

    private void sendSingleCapture() {
        if (mPreviewRequestBuilder == null || mCameraCaptureSession == null) {
            return;
        }
        try {
            // A one-shot request from the builder's current state. It shares mCaptureCallback, so
            // its result also passes through the focus and exposure tracking.
            mCameraCaptureSession.capture(
                    mPreviewRequestBuilder.build(), mCaptureCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            RegulaLog.e(e);
        }
    }

    /**
     * Replaces the running repeating request with the builder's current state. A builder setting
     * only takes effect once this or sendSingleCapture runs, and nothing is sent before a
     * session exists.
     */
    private void setRepeatingRequest() {
        if (mCameraCaptureSession == null || mPreviewRequestBuilder == null) {
            return;
        }
        try {
            mCameraCaptureSession.setRepeatingRequest(
                    mPreviewRequestBuilder.build(), mCaptureCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            RegulaLog.e(e);
        }
    }

    private void openBackgroundThread() {
        // One thread takes camera and ImageReader callbacks. A second one converts frames, so a
        // slow conversion does not hold up capture callbacks.
        mBackgroundThread = new HandlerThread("camera_background_thread", Process.THREAD_PRIORITY_BACKGROUND);
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());

        mFrameBackgroundThread = new HandlerThread("frame_background_thread", Process.THREAD_PRIORITY_BACKGROUND);
        mFrameBackgroundThread.start();
        mFrameBackgroundHandler = new Handler(mFrameBackgroundThread.getLooper());
    }

    private void closeBackgroundThread() {
        if (mBackgroundHandler != null) {
            // quitSafely lets messages already queued run before the looper stops. The nulls let a
            // later openBackgroundThread start fresh threads.
            mBackgroundThread.quitSafely();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        }

        if (mFrameBackgroundHandler != null) {
            mFrameBackgroundThread.quitSafely();
            mFrameBackgroundThread = null;
            mFrameBackgroundHandler = null;
        }
    }

    private boolean isZoomSet(int value) {
        // An empty ratio list means zoom is unsupported, so no crop region is set and
        // mCharacteristics is not loaded.
        if (mZoomRatios.size() == 0){
            RegulaLog.d("Zoom not supported");
            return false;
        }

        if (mPreviewRequestBuilder == null) {
            return false;
        }

        if (value >= mZoomRatios.size()){
            RegulaLog.e("invalid zoom value" + value);
            return false;
        }

        try {
            // mCharacteristics is fetched here on every call. Other methods rely on this to have
            // it set.
            mCharacteristics = mCameraManager.getCameraCharacteristics(String.valueOf(mCameraId));
        } catch (CameraAccessException e) {
            RegulaLog.e("Could not get camera characteristics: " + e.getMessage());
            return false;
        }

        // Ratios are stored as percentages, so entry 250 becomes a zoom of 2.5.
        float zoom = (float) mZoomRatios.get(value) / 100;

        Rect sensor_rect = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if( sensor_rect == null )
            return false;

        // set scalar crop region
        int left = sensor_rect.width()/2;
        int right = left;
        int top = sensor_rect.height()/2;
        int bottom = top;
        // The crop is a centred rectangle 1/zoom the size of the sensor. For a 4000×3000 sensor at
        // 2.0, half-sizes are 1000 and 750, giving (1000, 750, 3000, 2250).
        int hwidth = (int)(sensor_rect.width() / (2.0*zoom));
        int hheight = (int)(sensor_rect.height() / (2.0*zoom));
        left -= hwidth;
        right += hwidth;
        top -= hheight;
        bottom += hheight;

        RegulaLog.d("Zoom: " + zoom + " hwidth: " + hwidth + " hheight: " + hheight + " sensor_rect left: " + sensor_rect.left + " sensor_rect top: " + sensor_rect.top + " sensor_rect right: " + sensor_rect.right + " sensor_rect bottom: " + sensor_rect.bottom + " left: " + left + " top: " + top + " right: " + right + " bottom: " + bottom);

        // The region is kept in mCameraSettings and written to the builder. It takes effect when
        // the caller next sends a request.
        mCameraSettings.scalarCropRegion = new Rect(left, top, right, bottom);
        mCameraSettings.setCropRegion(mPreviewRequestBuilder);

        // The index is recorded, not the ratio, and only after a successful crop update.
        mCurrentZoomValue = value;
        return true;
    }

    private Rect getViewableRect() {
        if (mPreviewRequestBuilder != null) {
            // Prefers the current zoom crop, so touch areas map into the zoomed view.
            Rect crop_rect = mPreviewRequestBuilder.get(CaptureRequest.SCALER_CROP_REGION);
            if( crop_rect != null ) {
                return crop_rect;
            }
        }
        Rect sensor_rect = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        // Without a crop region, the active array is shifted to start at 0,0. For example, (8, 8,
        // 4008, 3008) becomes (0, 0, 4000, 3000).
        sensor_rect.right -= sensor_rect.left;
        sensor_rect.left = 0;
        sensor_rect.bottom -= sensor_rect.top;
        sensor_rect.top = 0;
        return sensor_rect;
    }

    protected void internalAutoFocusCompleted(final boolean success) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                autoFocusCompleted(success);
            }
        });

        // The state is reset on the calling thread before the posted callback runs, so later
        // results in the capture callback are not taken as another completion.
        mCurrentState = STATE_PREVIEW;
    }

    /**
     * Orders sizes by pixel count. The products are computed as long so large sizes cannot
     * overflow int, and signum brings the difference back to −1, 0 or 1.
     */
    private static class CompareSizesByArea implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            return Long.signum((long) lhs.getWidth() * lhs.getHeight()
                    - (long) rhs.getWidth() * rhs.getHeight());
        }

    }

    /**
     * Holds the zoom crop and the touch-focus metering regions, and writes each to a given builder
     * only when it is set.
     */
    private class CameraSettings {
        private Rect scalarCropRegion;
        private MeteringRectangle[] afRegions, aeRegions;

        private void setCropRegion(CaptureRequest.Builder builder) {
            if( scalarCropRegion != null ) {
                builder.set(CaptureRequest.SCALER_CROP_REGION, scalarCropRegion);
            }
        }

        private void setAFRegions(CaptureRequest.Builder builder) {
            // Regions are applied only when the device reports support for at least one region of
            // that kind. A null array leaves the builder's existing regions unchanged.
            if( afRegions != null && mCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) > 0 ) {
                builder.set(CaptureRequest.CONTROL_AF_REGIONS, afRegions);
            }
        }

        private void setAERegions(CaptureRequest.Builder builder) {
            if( aeRegions != null && mCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) > 0 ) {
                builder.set(CaptureRequest.CONTROL_AE_REGIONS, aeRegions);
            }
        }
    }

}
