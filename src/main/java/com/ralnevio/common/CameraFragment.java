/*
 * Drives a device camera through the legacy android.hardware.Camera API for the camera screen
 * managed by RegCameraFragment. openCameraAndPreview opens a camera, picks the preview and picture
 * sizes, caches capabilities such as focus, torch and zoom, and registers this fragment on the
 * SurfaceView holder. surfaceCreated then attaches the display, and surfaceChanged applies
 * parameters, queues four callback buffers and starts the preview. From then on onPreviewFrame
 * hands each frame, or a still capture in max-resolution mode, to the inherited callbacks and
 * returns the buffer to the camera. releaseCamera undoes all of this, and the shared flags are
 * written under lock because camera callbacks and UI calls both touch them.
 */
package com.ralnevio.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralnevio.common.utils.CameraUtil;
import com.ralnevio.common.utils.RegulaLog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CameraFragment extends RegCameraFragment implements SurfaceHolder.Callback, Camera.PreviewCallback, Camera.AutoFocusMoveCallback {

    /**
     * True only while a still capture may start: set after a successful open and after each
     * picture callback, cleared as soon as takePicture is issued.
     */
    private boolean safeToTakePicture = false;

    /**
     * When true, onPreviewFrame triggers full still captures instead of forwarding preview bytes;
     * getPictureSize also writes it.
     */
    private boolean isMaxFrameResolution = false;
    /**
     * These two flags are cleared before a parameter change and set afterwards, so callers can
     * poll isUpdateResolutionCompleted and isUpdateSettingsCompleted.
     */
    private boolean isUpdateResolutionCompleted = false;
    private boolean isUpdateSettingsCompleted = false;
    /**
     * Null until openCameraAndPreview succeeds and again after releaseCamera; most methods return
     * early on null.
     */
    private Camera mCamera;
    /**
     * Picked in openCameraAndPreview from the supported preview sizes; stays null if the camera
     * reports none, which makes getFrameWidth and getFrameHeight return 0.
     */
    private Camera.Size mPreviewSize;
    private Camera.Size mPictureSize;

    /**
     * Keyed by array identity, because Java arrays do not override equals or hashCode, so
     * onPreviewFrame can find the ByteBuffer behind each callback buffer; releaseCamera clears it.
     */
    private final Map<byte[], ByteBuffer> mBytesToByteBuffer = new HashMap<>();
    protected final Object lock = new Object();

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout's SurfaceView becomes previewParent; later code casts it to SurfaceView to
        // reach its holder.
        previewParent = view.findViewById(R.id.cameraSurfaceView);
    }

    @Override
    public int getViewResourceId() {
        return R.layout.reg_fragment_camera;
    }

    @Override
    public int getFrameWidth() {
        // 0 means no preview size has been chosen yet.
        if (mPreviewSize == null) return 0;
        return mPreviewSize.width;
    }

    @Override
    public int getFrameHeight() {
        if (mPreviewSize == null) return 0;
        return mPreviewSize.height;
    }

    @Override
    public int getPictureWidth() {
        // Unlike the frame getters this has no null guard: mPictureSize is set only when the
        // camera listed picture sizes.
        return mPictureSize.width;
    }

    @Override
    public int getPictureHeight() {
        return mPictureSize.height;
    }

    @Override
    public int getFrameFormat() {
        // Matches the setPreviewFormat(NV21) call in surfaceChanged, so preview buffers are NV21.
        return ImageFormat.NV21;
    }

    @Override
    public Float getSensorExposureTime() {
        // The legacy Camera API exposes no exposure time, aperture, frame duration or sensitivity,
        // so these four getters return null.
        return null;
    }

    @Override
    public Float getAperture() {
        return null;
    }

    @Override
    public Float getSensorFrameDuration() {
        return null;
    }


    @Override
    public Integer getSensorSensitivity() {
        return null;
    }

    @Override
    public void flashLight(boolean on) {
        // Torch changes are ignored until surfaceChanged has started the preview and set
        // isPreviewReady.
        if (!checkIfTorchAvailable() || mCamera == null || !isPreviewReady) {
            return;
        }

        try {
            // getParameters returns a snapshot, so the new flash mode only takes effect through
            // the setParameters call below.
            Camera.Parameters params = getCameraParameters();
            if (params == null) return;
            if (on) {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } else {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            synchronized (lock) {
                mCamera.setParameters(params);
                isUpdateResolutionCompleted = true;
                isUpdateSettingsCompleted = true;
            }
        } catch (Exception ex) {
            RegulaLog.d(ex);
        }
    }

    @Override
    public boolean isFlashLightOn() {
        // The first read only checks that the camera is open and readable; the mode is then read
        // from a fresh getParameters call.
        Camera.Parameters params = getCameraParameters();
        if (params == null) return false;
        try {
            String flashMode = mCamera.getParameters().getFlashMode();
            // Only torch mode counts as on; other flash modes such as auto or on read as off.
            return flashMode != null && flashMode.equals(Camera.Parameters.FLASH_MODE_TORCH);
        } catch (Exception e) {
            RegulaLog.e(e);
            return false;
        }
    }

    @Override
    protected void makePhoto(final ShutterCallback shutterCallback) {
        // take the picture
        if (safeToTakePicture && mCamera != null) {
            // The third callback of takePicture receives the JPEG data; the raw callback is null,
            // so no raw image is requested.
            mCamera.takePicture(new Camera.ShutterCallback() {

                @Override
                public void onShutter() {
                    if (shutterCallback != null) {
                        shutterCallback.onShutter();
                    }
                }
            }, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    // The JPEG is decoded at a sample size chosen from the current picture size
                    // before it reaches onPictureTaken.
                    Bitmap bmp = CameraUtil.decodeSampledBitmapFromByteArray(data, getPictureWidth(), getPictureHeight());
                    CameraFragment.this.onPictureTaken(bmp);
                    safeToTakePicture = true;
                    // The camera stops its preview during a still capture, so preview is restarted
                    // here before further frames can arrive.
                    camera.startPreview();
                }
            });

            // Cleared right after the request, so a second makePhoto before the picture callback
            // does nothing.
            safeToTakePicture = false;
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void tryAutoFocus(List<Area> areas) {
        // Without autofocus support or an open camera the result is reported at once as a failure.
        if (!isAutoFocusAvailable || mCamera == null) {
            notifyAutoFocusCallback(false);
            return;
        }
        isFocusMoving = true;
        Camera.Parameters parameters = getCameraParameters();
        if (parameters == null) return;
        // Camera.Area expects rectangles in the driver's -1000..1000 coordinate space, so the
        // incoming areas must already be mapped to it.
        List<Camera.Area> camera_areas = new ArrayList<>();
        for (Area area : areas) {
            camera_areas.add(new Camera.Area(area.rect, area.weight));
        }

        try {
            String focus_mode = parameters.getFocusMode();
            // Focus areas are set only if the device supports them and the current mode uses them;
            // otherwise only metering areas are set where supported.
            if (parameters.getMaxNumFocusAreas() != 0
                    && (focus_mode != null && (focus_mode.equals(Camera.Parameters.FOCUS_MODE_AUTO) ||
                    focus_mode.equals(Camera.Parameters.FOCUS_MODE_MACRO) ||
                    focus_mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) ||
                    focus_mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)))) {
                parameters.setFocusAreas(camera_areas);
                if (parameters.getMaxNumMeteringAreas() != 0)
                    parameters.setMeteringAreas(camera_areas);
            } else if (parameters.getMaxNumMeteringAreas() != 0) {
                parameters.setMeteringAreas(camera_areas);
            }
            // Forcing FOCUS_MODE_AUTO makes autoFocus a single sweep; continuousFocusReset later
            // restores a continuous mode.
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        } catch (RuntimeException e) {
            // A failure while building the parameters is logged and the focus attempt still goes
            // ahead with whatever was set.
            e.printStackTrace();
        }
        try {
            mCamera.setParameters(parameters);
            // isAutoFocusReady stays false until the camera's autofocus callback calls
            // autoFocusCompleted.
            isAutoFocusReady = false;
            mCamera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    autoFocusCompleted(success);
                }
            });

        } catch (Exception ex) {
            // If setParameters or autoFocus throws, the moving flag is cleared and the failure
            // reported, so no caller keeps waiting.
            RegulaLog.d("AutoFocus exception");
            isFocusMoving = false;
            RegulaLog.d(ex);
            notifyAutoFocusCallback(false);
        }
    }

    @Override
    public float changeFocus(int progress) {
        // Manual focus is not available through this API, so any progress yields 0.
        return 0;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void updateFrameResolutionSize(boolean isMax) {
        // A request for the mode already in use is a no-op and leaves the completion flag
        // untouched.
        if (isMax == isMaxPreviewSize()) {
            return;
        }
        if (mCamera == null) return;
        isUpdateResolutionCompleted = false;
        Camera.Parameters params = getCameraParameters();
        if (params == null)
            return;

        List<Camera.Size> supportedPictureSizes = params.getSupportedPictureSizes();
        if (supportedPictureSizes != null) {
            // The picture size keeps the preview's aspect ratio; with isMax the widest same-ratio
            // size is chosen, otherwise the rules in getPictureSize apply.
            mPictureSize = getPictureSize(supportedPictureSizes, mPreviewSize, isMax);
            RegulaLog.d("Current picture size: " + mPictureSize.width + "*" + mPictureSize.height);
            params.setPictureSize(mPictureSize.width, mPictureSize.height);
        }

        // Only the picture size changes; the preview size and the running preview stay as they
        // are.
        mCamera.setParameters(params);
        isMaxFrameResolution = isMax;
        isUpdateResolutionCompleted = true;
    }

    @Override
    public boolean isUpdateResolutionCompleted() {
        return isUpdateResolutionCompleted;
    }

    @Override
    public boolean isUpdateSettingsCompleted() {
        return isUpdateSettingsCompleted;
    }

    @Override
    public boolean isMaxPreviewSize() {
        return isMaxFrameResolution;
    }

    @Override
    public void cameraConfigLocker(boolean isWhiteBalanceLock, boolean isExposureLock) {
        try {
            if (mCamera == null) {
                return;
            }
            // The flag is set back to true on both success and exception, so a poller is never
            // left waiting.
            isUpdateSettingsCompleted = false;
            Camera.Parameters params = getCameraParameters();
            if (params == null)
                return;
            // These locks hold auto-exposure and auto-white-balance at their current values while
            // true.
            params.setAutoExposureLock(isExposureLock);
            params.setAutoWhiteBalanceLock(isWhiteBalanceLock);
            mCamera.setParameters(params);
            isUpdateSettingsCompleted = true;
        } catch (Exception e) {
            RegulaLog.d(e);
            isUpdateSettingsCompleted = true;
        }
    }

    /**
     * sets zoom factor of camera
     *
     * @param zoomFactor - zoom value passed to the camera parameters
     */
    @Override
    public void setZoom(int zoomFactor) {
        if (!isZoomSupported) {
            return;
        }
        // getCameraParameters returns null when mCamera is null, which also guards the
        // setParameters call below.
        Camera.Parameters params = getCameraParameters();
        if (params == null)
            return;
        setZoom(params, zoomFactor);
        mCamera.setParameters(params);
    }

    /**
     * Only records the value and edits the given parameters; the caller must apply them with
     * setParameters.
     */
    private void setZoom(Camera.Parameters parameters, int zoomFactor) {
        if (!isZoomSupported) {
            return;
        }
        RegulaLog.d("zoom was: " + mCurrentZoomValue);
        mCurrentZoomValue = zoomFactor;
        // In the Camera API the zoom value is an index from 0 to getMaxZoom, not a magnification
        // factor.
        parameters.setZoom(zoomFactor);
    }

    /**
     * Exposure compensation, ISO and exposure time are not supported here, so these setters do
     * nothing.
     */
    @Override
    public void setExposureCompensation(int newExposure) {
    }

    @Override
    public int getCurrentExposure() {
        return 0;
    }

    @Override
    public void setIso(int iso) {
    }

    @Override
    public void setExposureTime(long exposure) {
    }

    @Override
    @SuppressWarnings("deprecation")
    public void cancelAutoFocus() {
        super.cancelAutoFocus();
        // A driver cancel is attempted only when autofocus is supported, and a failure is only
        // logged.
        if (mCamera != null && isAutoFocusAvailable) {
            try {
                mCamera.cancelAutoFocus();
            } catch (Exception e) {
                RegulaLog.d(e);
            }
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void continuousFocusReset() {
        // A local copy keeps one camera reference for the whole method even if mCamera is cleared
        // meanwhile.
        Camera camera = this.mCamera;
        if (camera == null) return;

        Camera.Parameters params = getCameraParameters();
        if (params == null) return;
        // Brings back a continuous focus mode after tryAutoFocus switched to FOCUS_MODE_AUTO.
        setDefaultFocusMode(params);
        camera.setParameters(params);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void openCameraAndPreview() {
        // Repeat calls while a camera is open, and calls before callbacks are attached, are
        // ignored.
        if (mCallbacks == null || isCameraOpened) {
            return;
        }

        // getCameraInstance may replace mCameraId when the requested id is -1 or out of range.
        mCamera = getCameraInstance(mCameraId);
        isCameraOpened = (mCamera != null);
        if (isCameraOpened) {
            Camera.Parameters params = getCameraParameters();
            if (params == null) return;

            RegulaLog.d("Horizontal angle: " + params.getHorizontalViewAngle());
            RegulaLog.d("Vertical angle: " + params.getVerticalViewAngle());
            RegulaLog.d("Focal length: " + params.getFocalLength());

            List<String> focusModes = params.getSupportedFocusModes();
            List<String> flashModes = params.getSupportedFlashModes();
            List<Camera.Size> supportedPreviewSizes = params.getSupportedPreviewSizes();
            if (supportedPreviewSizes != null) {
                //need to convert Camera.Size to android.util.Size to use chooseOutputSize method
                List<Size> sizes = new ArrayList<>();
                for (Camera.Size cameraSize : supportedPreviewSizes) {
                    sizes.add(new Size(cameraSize.width, cameraSize.height));
                }
                //get camera preview size according to screen size parameters
                Size previewSize = chooseOutputSize(sizes.toArray(new Size[0]));
                //get camera.Size object for current preview size
                for (Camera.Size cameraSize : supportedPreviewSizes) {
                    if (cameraSize.width == previewSize.getWidth() && cameraSize.height == previewSize.getHeight()) {
                        // If no supported size matches the chosen one, mPreviewSize keeps its
                        // previous value.
                        mPreviewSize = cameraSize;
                        break;
                    }
                }
                RegulaLog.d("Current preview size: " + mPreviewSize.width + "*" + mPreviewSize.height);
            }
            List<Camera.Size> supportedPictureSizes = params.getSupportedPictureSizes();
            if (supportedPictureSizes != null) {
                // Starts in non-max mode; getPictureSize also resets isMaxFrameResolution to false
                // here.
                mPictureSize = getPictureSize(supportedPictureSizes, mPreviewSize, false);
                RegulaLog.d("Current picture size: " + mPictureSize.width + "*" + mPictureSize.height);
            }
            synchronized (lock) {
                // Torch needs both the torch flash mode and the system camera-flash feature.
                isAutoFocusAvailable = focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
                isTorchAvailable = flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH) && getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
            }
            // Zoom limits and ratios are cached for the inherited zoom handling; mCurrentZoomValue
            // is updated again in surfaceChanged.
            mMaxZoom = params.getMaxZoom();
            mCurrentZoomValue = params.getZoom();
            mZoomRatios = params.getZoomRatios();
            isZoomSupported = params.isZoomSupported();
            mHorizontalViewAngle = params.getHorizontalViewAngle();
            mVerticalViewAngle = params.getVerticalViewAngle();
            mFocalLength = params.getFocalLength();


            SurfaceHolder holder = ((SurfaceView) previewParent).getHolder();
            // Preview itself starts later: making the view visible lets the surface be created,
            // which calls surfaceCreated and surfaceChanged.
            holder.addCallback(this);
            holder.setKeepScreenOn(true);
            previewParent.setVisibility(View.VISIBLE);

            AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(1000);
            animation.setStartOffset(100);
            animation.setFillAfter(true);
            // The camera is open and idle, so still captures are allowed from now on.
            safeToTakePicture = true;
        } else {
            // Only failure is reported here; success is reported at the end of surfaceChanged once
            // preview runs.
            mCallbacks.onCameraOpened(false);
        }
    }

    @Override
    protected void releaseCamera() {
        synchronized (lock) {
            if (mCamera != null) {
                // The buffer callback is removed before stopping and releasing, so no frame is
                // delivered for a released camera.
                mCamera.setPreviewCallbackWithBuffer(null);
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
            isCameraOpened = false;
            // Drops the buffer map and resets every capture and resolution flag, so a reopened
            // camera starts in its default state.
            mBytesToByteBuffer.clear();
            isFocusMoving = false;
            takingPicture = false;
            safeToTakePicture = false;
            isMaxFrameResolution = false;
            isUpdateResolutionCompleted = false;
            isUpdateSettingsCompleted = false;
        }
        // Runs after the lock is released; releasePreview takes the lock itself.
        releasePreview();
    }

    private void releasePreview() {
        synchronized (lock) {
            if (previewParent != null) {
                ((SurfaceView) previewParent).getHolder().removeCallback(this);
                previewParent.destroyDrawingCache();
                previewParent.setVisibility(View.GONE);
                // The next surfaceChanged will run the full configuration again.
                isPreviewReady = false;
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void setDefaultFocusMode(Camera.Parameters params) {
        // Prefers continuous picture, then continuous video; if neither is supported the current
        // mode is left unchanged.
        if (params.getSupportedFocusModes() != null) {
            if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        RegulaLog.d("surfaceCreated");
        // A null holder or surface is ignored; mCamera is expected to be open when the surface
        // appears.
        if (holder == null || holder.getSurface() == null) return;
        previewParent.setWillNotDraw(false);
        try {
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            RegulaLog.d(e);
        }
    }

    @SuppressWarnings("deprecation")
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        RegulaLog.d("surfaceChanged");
        if (holder.getSurface() == null) return;
        // Configuration runs once per preview; surfaceDestroyed and releasePreview clear
        // isPreviewReady to allow it again.
        if (isPreviewReady) return;
        try {
            Camera.Parameters params = getCameraParameters();
            if (params == null) return;

            //Set focus mode
            setDefaultFocusMode(params);
            params.setPreviewFormat(ImageFormat.NV21);
            // The default zoom is applied and then read back, so mCurrentZoomValue holds the value
            // actually stored.
            setZoom(params, getDefaultZoom());
            mCurrentZoomValue = params.getZoom();

            if (mFixedFps) {
                // CameraSettings bounds are in frames per second; setBestPreviewFPS scales them by
                // 1000 to match the API's ranges.
                setBestPreviewFPS(params, CameraSettings.MIN_FPS, CameraSettings.MAX_FPS);
            }

            int currentOrientation = getResources().getConfiguration().orientation;

            // The short and long screen sides, whatever the current orientation.
            int displayWidthPixels = Math.min(Resources.getSystem().getDisplayMetrics().widthPixels, Resources.getSystem().getDisplayMetrics().heightPixels);
            int displayHeightPixels = Math.max(Resources.getSystem().getDisplayMetrics().widthPixels, Resources.getSystem().getDisplayMetrics().heightPixels);

            // The surface size is raised to at least the screen size; a 1080x1800 portrait surface
            // on a 1080x2340 screen becomes 1080x2340.
            if (w < displayWidthPixels) {
                w = displayWidthPixels;
            }

            if (h < displayHeightPixels) {
                h = displayHeightPixels;
            }
            // In portrait the raised sizes are used as they are; otherwise width and height are
            // swapped.
            int newW = currentOrientation == Configuration.ORIENTATION_PORTRAIT ? w : h;
            int newH = currentOrientation == Configuration.ORIENTATION_PORTRAIT ? h : w;

            // Stays 0 when no preview size was chosen, and then no layout or size change is made.
            int displayOrientation = 0;
            if (mPreviewSize != null) {
                params.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
                params.setPictureSize(mPictureSize.width, mPictureSize.height);
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(mCameraId, info);
                // Lays out the preview view from the target size and the camera's preview size.
                setupPreviewLayoutParams(previewParent, newW, newH, mPreviewSize.width, mPreviewSize.height);
                displayOrientation = getCorrectCameraOrientation(info);
            }
            // Preview is stopped before the new size and format are applied, as the Camera API
            // requires for preview size changes.
            mCamera.stopPreview();
            mCamera.setParameters(params);
            isUpdateResolutionCompleted = true;
            isUpdateSettingsCompleted = true;
            mCamera.setDisplayOrientation(displayOrientation);
            mCamera.setPreviewDisplay(holder);
            mCamera.setAutoFocusMoveCallback(CameraFragment.this);
            // With buffered callbacks frames arrive only while a queued buffer is free, so
            // onPreviewFrame must return each buffer.
            mCamera.setPreviewCallbackWithBuffer(CameraFragment.this);
            // Four buffers, each sized by getFrameBuffer for the preview and recorded in
            // mBytesToByteBuffer, let the camera fill one while others are processed.
            mCamera.addCallbackBuffer(createPreviewBuffer(mPreviewSize));
            mCamera.addCallbackBuffer(createPreviewBuffer(mPreviewSize));
            mCamera.addCallbackBuffer(createPreviewBuffer(mPreviewSize));
            mCamera.addCallbackBuffer(createPreviewBuffer(mPreviewSize));
            mCamera.enableShutterSound(true);
            synchronized (lock) {
                // Marked ready before startPreview, so frame handling and the torch see a ready
                // preview as soon as frames come.
                isPreviewReady = true;
            }
            mCamera.startPreview();
            // This is the success report that openCameraAndPreview leaves out.
            mCallbacks.onCameraOpened(isCameraOpened);
        } catch (Exception e) {
            RegulaLog.d(e);
            // Only the settings flag is set on failure; the resolution flag keeps its earlier
            // value.
            isUpdateSettingsCompleted = true;
        }
    }

    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        RegulaLog.d("surfaceDestroyed");
        synchronized (lock) {
            // The camera stays open; only the flag is cleared, so the next surfaceChanged
            // reconfigures and restarts preview.
            isPreviewReady = false;
        }
    }

    @Override
    public void onAutoFocusMoving(boolean start, Camera camera) {
        // Called by the camera while continuous focus starts and stops moving.
        isFocusMoving = start;
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // In normal mode the raw NV21 preview bytes go to notifyWithFrame; in max mode a still
        // capture is taken and its JPEG bytes go to onFrame after preview restarts.
        if (!isMaxFrameResolution){
            notifyWithFrame(data);
        } else {
            mCamera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    RegulaLog.d("onPictureTaken");
                    mCamera.startPreview();
                    if (mCallbacks != null) {
                        mCallbacks.onFrame(data);
                    }
                }
            });
        }
        // Each buffer is queued again so the camera keeps delivering frames; for buffers from
        // createPreviewBuffer the mapped array is the same one.
        ByteBuffer currentBuff = mBytesToByteBuffer.get(data);
        if (currentBuff != null) {
            camera.addCallbackBuffer(currentBuff.array());
        } else {
            camera.addCallbackBuffer(data);
        }
    }

    private byte[] createPreviewBuffer(Camera.Size previewSize) {
        // The check below makes sure the array is the ByteBuffer's backing store, so the camera
        // writes straight into that buffer's memory.
        ByteBuffer buffer = getFrameBuffer(previewSize.width, previewSize.height);
        byte[] byteArray = buffer.array();
        if (!(buffer.hasArray() && buffer.array() == byteArray)) {
            throw new IllegalStateException("Failed to create valid buffer for camera source.");
        }

        mBytesToByteBuffer.put(byteArray, buffer);
        return byteArray;
    }

    private Camera.Parameters getCameraParameters() {
        try {
            // Returns null when the camera is closed or getParameters throws; every caller treats
            // null as a reason to do nothing.
            return (mCamera != null) ? mCamera.getParameters() : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private Camera getCameraInstance(int id) {
        Camera c = null;
        int numberOfCameras = Camera.getNumberOfCameras();
        // An out-of-range id is handled like -1: scan for a camera.
        if (id >= numberOfCameras) {
            id = -1;
        }
        if (id == -1) {
            RegulaLog.d("Number of cameras found:" + numberOfCameras);
            // Picks the first back-facing camera, else the last one checked; with front 0 and back
            // 1, i=0 sets id 0, then i=1 sets id 1 and stops.
            for (int i = 0; i < numberOfCameras; i++) {
                try {
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    Camera.getCameraInfo(i, info);
                    id = i;
                    cameraFacing = info.facing;
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        break;
                    }
                } catch (Exception e) {
                    RegulaLog.e(e);
                }
            }

            synchronized (lock) {
                // The chosen id is stored so later calls, such as getCameraInfo in surfaceChanged,
                // use the same camera.
                mCameraId = id;
            }
        } else {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // An explicit id is opened as given; only its facing is recorded.
            Camera.getCameraInfo(id, info);
            synchronized (lock) {
                cameraFacing = info.facing;
            }
        }
        try {
            // An open failure, such as a camera in use, is logged and null is returned.
            c = Camera.open(id);
        } catch (Exception e) {
            RegulaLog.d(e);
        }
        return c; // returns null if camera is unavailable
    }

    private Camera.Size getPictureSize(List<Camera.Size> sizes, Camera.Size camSize, boolean isMax) {
        RegulaLog.d("Getting best suitable size for image capturing");
        // Side effect: every call also sets isMaxFrameResolution to isMax.
        isMaxFrameResolution = isMax;
        Camera.Size biggest = null;
        // Only sizes with exactly the same float ratio count; for a 640x480 preview, 1280x960
        // matches and 1920x1080 does not.
        float ratio = (float) camSize.width / camSize.height;
        ArrayList<Camera.Size> sameRatio = new ArrayList<>();
        RegulaLog.d("List of available sizes: ");
        for (Camera.Size pictureSize : sizes) {
            RegulaLog.d(pictureSize.width + " * " + pictureSize.height);
            // biggest is replaced only by a size at least as large in both dimensions, so it is
            // the fallback when no ratio matches.
            if (biggest == null) {
                biggest = pictureSize;
            } else if (pictureSize.height >= biggest.height && pictureSize.width >= biggest.width) {
                biggest = pictureSize;
            }
            float pictureRatio = (float) pictureSize.width / pictureSize.height;
            if (ratio == pictureRatio) {
                // For a 1280x720 preview in non-max mode, 1920x1080 is returned as soon as it is
                // seen, before the later rules apply.
                if (!isMax && (pictureSize.width == 1920 && pictureSize.height == 1080)) return pictureSize;
                sameRatio.add(pictureSize);
            }
        }
        Camera.Size biggestSameRatio = null;
        // For the maximum, the widest same-ratio size is the result. Otherwise it is the first
        // same-ratio size in list order, unless 640x480 appears later in the list, in which case
        // that wins. If no size shares the ratio, biggest is returned.
        for (Camera.Size sameRatioSize : sameRatio) {
            if (biggestSameRatio == null) {
                biggestSameRatio = sameRatioSize;
                continue;
            }
            if (isMax ? sameRatioSize.width > biggestSameRatio.width : sameRatioSize.width == 640 && sameRatioSize.height == 480) {
                biggestSameRatio = sameRatioSize;
            }
        }
        if (biggestSameRatio != null) return biggestSameRatio;
        return biggest;
    }

    @SuppressWarnings("deprecation")
    int getCorrectCameraOrientation(Camera.CameraInfo info) {
        int rotation = 0;
        // Without a WindowManager the display rotation counts as 0.
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            rotation = windowManager.getDefaultDisplay().getRotation();
        }

        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
                default:
                    break;
        }

        int result;
        synchronized (lock) {
            // Stores the sensor's mounting angle in the shared cameraOrientation.
            cameraOrientation = info.orientation;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera: sensor 270 with display rotation 0 gives 270, then (360-270)%360 = 90,
            // undoing the mirror.
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            // Back camera: sensor 90 with display rotation 90 gives (90-90+360)%360 = 0.
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }

    /**
     * Picks the first supported range lying wholly inside minFPS..maxFPS; for 15..30, [7000,30000]
     * is skipped and [15000,30000] chosen. It only edits parameters; the caller applies them.
     */
    public static void setBestPreviewFPS(Camera.Parameters parameters, int minFPS, int maxFPS) {
        List<int[]> supportedPreviewFpsRanges = parameters.getSupportedPreviewFpsRange();
        RegulaLog.d("Supported FPS ranges: " + toString(supportedPreviewFpsRanges));
        if (supportedPreviewFpsRanges == null || supportedPreviewFpsRanges.isEmpty()) {
            return;
        }

        int[] suitableFPSRange = null;
        for (int[] fpsRange : supportedPreviewFpsRanges) {
            int thisMin = fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
            int thisMax = fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
            if (thisMin >= minFPS * 1000 && thisMax <= maxFPS * 1000) {
                suitableFPSRange = fpsRange;
                break;
            }
        }

        if (suitableFPSRange == null) {
            RegulaLog.d("No suitable FPS range?");
        } else {
            int[] currentFpsRange = new int[2];
            parameters.getPreviewFpsRange(currentFpsRange);
            // No change is made when the chosen range is already set.
            if (Arrays.equals(currentFpsRange, suitableFPSRange)) {
                RegulaLog.d("FPS range already set to " + Arrays.toString(suitableFPSRange));
            } else {
                RegulaLog.d("Setting FPS range to " + Arrays.toString(suitableFPSRange));
                parameters.setPreviewFpsRange(suitableFPSRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], suitableFPSRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            }
        }
    }

    /**
     * Formats the ranges for logging, such as "[[15000, 30000], [30000, 30000]]"; null or empty
     * gives "[]".
     */
    private static String toString(Collection<int[]> arrays) {
        if (arrays == null || arrays.isEmpty()) {
            return "[]";
        }
        StringBuilder buffer = new StringBuilder();
        buffer.append('[');
        Iterator<int[]> it = arrays.iterator();
        while (it.hasNext()) {
            buffer.append(Arrays.toString(it.next()));
            if (it.hasNext()) {
                buffer.append(", ");
            }
        }
        buffer.append(']');
        return buffer.toString();
    }
}
