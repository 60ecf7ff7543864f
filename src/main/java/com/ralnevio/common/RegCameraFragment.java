/*
 * Base camera fragment that leaves device access to subclasses and keeps the shared state and the
 * flow for lifecycle, pictures, focus and zoom. The camera opens in onResume and is released in
 * onPause, and the host activity must implement CameraCallbacks, which gets preview frames through
 * notifyWithFrame. A picture first runs a centre autofocus when available, retrying failed focus
 * up to two times, then calls makePhoto; the subclass hands the bitmap to onPictureTaken, which
 * clears the takingPicture guard. After autoFocusCompleted, continuous focus is restored 2000 ms
 * later unless a new focus request or a release cancels it.
 */
package com.ralnevio.common;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ralnevio.common.enums.CameraPreviewSize;
import com.ralnevio.common.enums.CommonKeys;
import com.ralnevio.common.utils.CameraUtil;
import com.ralnevio.common.utils.CameraZoomUtil;
import com.ralnevio.common.utils.RegulaLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public abstract class RegCameraFragment extends Fragment {
    /**
     * Held in onAttach while the host reference and the picture flag are reset.
     */
    protected final Object lock = new Object();
    /**
     * releaseCameraAndPreview removes everything pending on this handler, so posted work is
     * dropped when the camera is released.
     */
    protected Handler HANDLER = new Handler(Looper.getMainLooper());
    protected View previewParent;
    protected CameraCallbacks mCallbacks;
    /**
     * Requested preview size; setPreviewSize replaces only positive values, and chooseOutputSize
     * matches candidates against its aspect ratio.
     */
    protected int previewWidth = CameraSettings.DEFAULT_PREVIEW_WIDTH;
    protected int previewHeight = CameraSettings.DEFAULT_PREVIEW_HEIGHT;
    protected int cameraFacing;
    protected boolean isZoomSupported;
    /**
     * Index into mZoomRatios, whose entries are ratios times 100: getZoomRatio divides by 100, so
     * an entry of 150 means 1.5x.
     */
    protected int mCurrentZoomValue = 0;
    protected int mMaxZoom = 0;
    /**
     * Requested zoom ratio, clamped to 1..10 by setZoomRation and turned into an index by
     * getDefaultZoom.
     */
    protected float mCurrentZoomFactor = 1f;
    protected List<Integer> mZoomRatios = new ArrayList<>();

    protected boolean isPreviewReady;
    protected boolean isCameraOpened;
    protected boolean takingPicture;
    protected boolean isTorchAvailable;
    protected boolean mFixedFps;
    /**
     * Failed focus attempts for the current picture; only onPictureTaken resets it to 0.
     */
    protected int autoFocusCounter = 0;

    protected boolean isFullScreenPreview;
    private PictureCallback mPictureCallback;
    protected int mMinExposure;
    protected int mMaxExposure;
    protected float mExposureStep;
    protected boolean isExposureStable;
    /**
     * Lets checkIfTorchAvailable report a torch even when isTorchAvailable is false.
     */
    private boolean isTorchManuallyEnabled;
    protected int cameraOrientation;
    protected AutoFocusCallback mAutoFocusCallback;
    /**
     * True while no focus request is in flight; setupFocusFlags keeps it the opposite of
     * isFocusMoving.
     */
    protected boolean isAutoFocusReady = true;
    protected boolean isFocusMoving;

    // BEST - largest, WORST - smallest, FIXED_OR_FIRST_BEST - not smaller than the preview size,
    // FIXED_OR_FIRST_WORST - not larger than the preview size
    protected int previewSizeType = CameraPreviewSize.BEST;

    /**
     * Set by setupPreviewLayoutParams; getPreviewWidth and getPreviewHeight report 0 until
     * previewParent is assigned.
     */
    protected int previewParentWidth;
    protected int previewParentHeight;

    /**
     * Stays -1 until onCreate reads CAMERA_ID from the arguments or switchCamera sets it;
     * arguments without that key give 0.
     */
    protected int mCameraId = -1;
    protected boolean isAutoFocusAvailable;
    protected final Handler mResetContinuousFocusHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only while a delayed continuous focus reset is pending.
     */
    protected Runnable mResetContinuousFocusRunnable;
    public boolean isFocusMoving() {
        return isFocusMoving;
    }
    protected float mHorizontalViewAngle;
    protected float mVerticalViewAngle;
    protected float mFocalLength;

    @LayoutRes
    public abstract int getViewResourceId();

    public abstract int getFrameWidth();

    public abstract int getFrameHeight();

    public abstract int getPictureWidth();

    public abstract int getPictureHeight();

    public abstract int getFrameFormat();

    public abstract void flashLight(boolean on);

    public abstract boolean isFlashLightOn();

    public abstract void updateFrameResolutionSize(boolean isMaxSize);

    public abstract boolean isUpdateResolutionCompleted();

    public abstract boolean isUpdateSettingsCompleted();

    public abstract boolean isMaxPreviewSize();

    public abstract void cameraConfigLocker(boolean lock, boolean immediately);
    /**
     * Applies zoom to active preview
     * @param zoom first zoom index corresponds to no zoom, last zoom index -- maximum zoom
     */
    public abstract void setZoom(int zoom);

    public abstract void setExposureCompensation(int exposureCompensation);

    public abstract int getCurrentExposure();

    public abstract void setIso(int iso);

    public abstract void setExposureTime(long exposureTime);

    public abstract void continuousFocusReset();

    protected abstract void openCameraAndPreview();

    protected abstract void releaseCamera();

    public abstract float changeFocus(int focusMode);

    protected abstract void makePhoto(@Nullable ShutterCallback shutterCallback);

    protected abstract void tryAutoFocus(@Nullable List<Area> focusAreas);

    public abstract Float getSensorExposureTime();

    public abstract Float getAperture();

    public abstract Float getSensorFrameDuration();

    public abstract Integer getSensorSensitivity();

    /**
     * Runs again for each new host activity, so the host must implement CameraCallbacks or the
     * cast throws; clearing takingPicture lets a new host take pictures.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        synchronized (lock) {
            mCallbacks = (CameraCallbacks) getActivity();
            takingPicture = false;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, so camera id, zoom and sizes persist across
        // rotation, while onAttach refreshes the host.
        setRetainInstance(true);
        Bundle args = getArguments();
        if (args != null) {
            mCameraId = args.getInt(CommonKeys.CAMERA_ID);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        openCameraAndPreview();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume, so the camera is held only while the fragment is resumed.
        releaseCameraAndPreview();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With the host cleared, notifyWithFrame drops any later frames.
        mCallbacks = null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getViewResourceId(), container, false);
    }

    public final int getPreviewWidth() {
        return previewParent == null ? 0 : previewParentWidth;
    }

    public final int getPreviewHeight() {
        return previewParent == null ? 0 : previewParentHeight;
    }

    /**
     * Releases the current camera before opening the new id, then resets the exposure and focus
     * flags.
     */
    public final void switchCamera(int id) {
        releaseCameraAndPreview();

        mCameraId = id;
        openCameraAndPreview();
        isExposureStable = false;
        isFocusMoving = false;
        isAutoFocusReady = true;
    }

    public final int getCamId() {
        return mCameraId;
    }

    public final int getCameraOrientation() {
        return cameraOrientation;
    }

    public void setFixedFps(boolean isFixedFps) {
        mFixedFps = isFixedFps;
    }

    public final boolean checkIfTorchAvailable() {
        return isTorchAvailable || isTorchManuallyEnabled;
    }

    public final int getCameraFacing() {
        return cameraFacing;
    }

    public final boolean checkIsAutoFocusAvailable() {
        return isAutoFocusAvailable;
    }

    public final boolean isZoomSupported() { return isZoomSupported; }

    public final int getZoom() {
        return mCurrentZoomValue;
    }

    public final List<Integer> getZoomRatios() {
        return mZoomRatios;
    }

    public final int getMaxZoom() {
        return mMaxZoom;
    }

    /**
     * Values below 1 give 1 and values above 10 give 10: 0.5 becomes 1, 12 becomes 10, 2.5 stays;
     * the zoom is applied now only when a camera is open.
     */
    public void setZoomRation(float ration) {
        if(ration >= CameraSettings.MIN_ZOOM_RATIO) {
            mCurrentZoomFactor = Math.min(ration, CameraSettings.MAX_ZOOM_RATIO);
        } else {
            mCurrentZoomFactor = 1f;
        }

        if (isCameraOpened) {
            setZoom(getDefaultZoom());
        }

    }

    /**
     * Reads the ratio at the current index: an entry of 200 gives 2.0, and an empty list gives 1.
     */
    public final float getZoomRatio() {
        if(getZoomRatios() == null || getZoomRatios().size() == 0){
            return 1f;
        }
        int zoom_factor = getZoom();
        return ((float) getZoomRatios().get(zoom_factor) / 100);
    }

    public final void setPreviewSize(int width, int height) {
        if (width > 0) previewWidth = width;
        if (height > 0) previewHeight = height;
    }

    /**
     * Any earlier focus request is cancelled first: its callback is dropped without being called
     * and its pending reset removed.
     */
    public final void autoFocus(Point point, @Nullable AutoFocusCallback callback) {
        cancelAutoFocus();
        mAutoFocusCallback = callback;
        tryAutoFocus(getFocusAreas(point));
    }

    /**
     * Ignored while a picture is in progress; the callback is kept until onPictureTaken.
     */
    public final void takePicture(@Nullable ShutterCallback shutterCallback, @Nullable PictureCallback pictureCallback) {
        if(takingPicture) {
            return;
        }
        mPictureCallback = pictureCallback;
        takePicture(shutterCallback);
    }

    public final boolean isFullScreenPreview() {
        return isFullScreenPreview;
    }

    /**
     * The buffer shares the array, so changes to either show in both.
     */
    public final ByteBuffer getByteBuffer(@NonNull byte[] data) {
        return ByteBuffer.wrap(data);
    }

    public void closeCamera() {
        releaseCameraAndPreview();
    }

    public void makeTorchAvailableManually(boolean availableManually) {
        isTorchManuallyEnabled = availableManually;
    }

    public int getMinExposure() {
        return mMinExposure;
    }

    public int getMaxExposure() {
        return mMaxExposure;
    }

    public float getExposureStep() {
        return mExposureStep;
    }

    public boolean isExposureStable() {
        return isExposureStable;
    }

    public void cancelAutoFocus() {
        removePendingContinuousFocusReset();
        mAutoFocusCallback = null;
        isAutoFocusReady = true;
    }

    public boolean isFacingCamera() {
        // Decided by camera id 1 alone, not by cameraFacing.
        return getCamId() == 1;
    }

    public float getHorizontalViewAngle() {
        return mHorizontalViewAngle;
    }

    public float getVerticalViewAngle() {
        return mVerticalViewAngle;
    }

    public float getFocalLength() {
        return mFocalLength;
    }

    public void setPreviewSizeType(int type) {
        this.previewSizeType = type;
    }

    protected void releaseCameraAndPreview() {
        // The torch is turned off while the camera is still held, and the pending focus reset is
        // dropped after release.
        HANDLER.removeCallbacksAndMessages(null);
        isPreviewReady = false;
        flashLight(false);
        releaseCamera();

        removePendingContinuousFocusReset();
    }


    /**
     * Returns index 0 when the requested ratio is at most 1, when the CameraZoomUtil result is at
     * most 1, or when there are no ratios; otherwise the result is capped at getMaxZoom.
     */
    protected int getDefaultZoom() {
        if (mCurrentZoomFactor <= 1f) return 0;
        int zoomFactor = CameraZoomUtil.getZoomFactor(this, mCurrentZoomFactor);
        return zoomFactor <= 1 || mZoomRatios == null || mZoomRatios.size() == 0 ? 0 : Math.min(zoomFactor, getMaxZoom());
    }

    protected void notifyWithFrame(@NonNull byte[] data) {
        // The host is read once into a local so that onDestroy clearing it between the check and
        // the call cannot cause a null dereference; frames are dropped while the preview is not
        // ready or a picture is being taken.
        CameraCallbacks callbacks = mCallbacks;
        if (callbacks == null || !isPreviewReady || takingPicture) {
            return;
        }
        callbacks.onFrame(data);
    }

    protected void takePicture(@Nullable ShutterCallback shutterCallback) {
        if (takingPicture) return;
        takingPicture = true;
        if (isAutoFocusAvailable) {
            // x comes from the height and y from the width, matching the height-then-width order
            // that getFocusAreas passes to CameraUtil.
            Point point = new Point(getPreviewHeight()/2, getPreviewWidth()/2);
            autoFocus(point, new AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success) {
                    // Trace: the counter starts at 0, and the first and second failures raise it
                    // to 1 and 2 and retry; the third raises it to 3 and the photo is taken
                    // anyway.
                    if(!success && ++autoFocusCounter <= 2) {
                        // Posting defers the retry until notifyAutoFocusCallback has cleared the
                        // current callback; a direct call would register the new callback only for
                        // it to be cleared right after. takingPicture is reset so the guard lets
                        // the retry in.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                takingPicture = false;
                                takePicture(shutterCallback);
                            }
                        });
                        return;
                    }

                    makePhoto(shutterCallback);
                }
            });
        } else {
            makePhoto(shutterCallback);
        }
    }

    protected void setupPreviewLayoutParams(@NonNull View parent, int displayWidth, int displayHeight, int frameWidth, int frameHeight) {
        // Fit the frame aspect ratio into the view, unless the ratios are already close
        double targetRatio = (double)frameWidth / frameHeight;
        double parentRatio = (double)displayHeight /displayWidth;
        int width = displayWidth;
        int height = displayHeight;
        // Example: display 1080x2400 with a 1280x960 frame gives ratios 1.333 and 2.222, and 2400
        // ≥ 1440, so the height becomes 1440; a 1080x1200 display with a 1920x1080 frame makes the
        // width 1200/1.778 = 675.
        if(Math.abs(targetRatio - parentRatio) > 0.1) {
            if (displayHeight >= displayWidth * targetRatio) {
                height = (int) (displayWidth * targetRatio);
            } else {
                width = (int) (displayHeight / targetRatio);
            }
        } else {
            isFullScreenPreview = true;
        }

        ViewGroup.LayoutParams params = parent.getLayoutParams();
        int currentOrientation = getResources().getConfiguration().orientation;
        // The fitted sizes are used as they are in portrait and swapped otherwise, and are stored
        // for getPreviewWidth and getPreviewHeight.
        this.previewParentWidth = params.width = currentOrientation == Configuration.ORIENTATION_PORTRAIT? width : height;
        this.previewParentHeight = params.height = currentOrientation == Configuration.ORIENTATION_PORTRAIT ? height : width;

        parent.setLayoutParams(params);
    }

    /**
     * Marks focus ready and notifies the one-shot callback, then schedules continuousFocusReset
     * after 2000 ms.
     */
    protected void autoFocusCompleted(boolean success) {
        setupFocusFlags(true);
        notifyAutoFocusCallback(success);
        mResetContinuousFocusRunnable = new Runnable() {
            @Override
            public void run() {
                RegulaLog.d("Reset continuous focus");
                mResetContinuousFocusRunnable = null;
                continuousFocusReset();
            }
        };

        mResetContinuousFocusHandler.postDelayed(mResetContinuousFocusRunnable, 2000);
    }

    protected void removePendingContinuousFocusReset() {
        if (mResetContinuousFocusRunnable == null) return;
        mResetContinuousFocusHandler.removeCallbacks(mResetContinuousFocusRunnable);
        mResetContinuousFocusRunnable = null;
    }

    protected void notifyAutoFocusCallback(boolean success) {
        if (mAutoFocusCallback != null) {
            mAutoFocusCallback.onAutoFocus(success);
        }
        mAutoFocusCallback = null;
    }

    protected void setupFocusFlags(boolean ready) {
        isFocusMoving = !ready;
        isAutoFocusReady = ready;
    }

    /**
     * Front-facing is decided by camera id 1, and whether this is a Camera2Fragment is passed on
     * to CameraUtil.
     */
    protected List<Area> getFocusAreas(Point point) {
        boolean isFacingFront = isFacingCamera();
        boolean isCamera2 = this instanceof Camera2Fragment;
        return CameraUtil.getFocusAreas(point.x, point.y, getPreviewHeight(), getPreviewWidth(), isFacingFront, isCamera2);
    }

    protected ByteBuffer getFrameBuffer(int w, int h) {
        // Bytes are width times height times bits per pixel over 8: NV21 at 12 bits for 1920x1080
        // gives 3,110,400.
        int sizeFrame = w * h * ImageFormat.getBitsPerPixel(getFrameFormat()) / 8;
        return ByteBuffer.wrap(new byte[sizeFrame]);
    }

    /**
     * Clearing the retry counter and the guard lets the next takePicture run and lets frames reach
     * notifyWithFrame again.
     */
    protected void onPictureTaken(@NonNull Bitmap bitmap) {
        if (mPictureCallback != null) {
            mPictureCallback.onPictureTaken(bitmap);
        }
        mPictureCallback = null;
        autoFocusCounter = 0;
        takingPicture = false;
    }

    Size chooseOutputSize(Size[] choices) {
        return chooseOutputSize(choices, false);
    }

    /**
     * maximum only skips the early return on an exact preview-size match; the choice then follows
     * previewSizeType.
     */
    Size chooseOutputSize(Size[] choices, boolean maximum) {
        RegulaLog.d("Getting best suitable size for video frames");
        Size chosenSize = null;
        // Candidates must match this float ratio exactly: a 1920x1080 preview keeps 1280x720 but
        // not 1440x1080.
        float stdAspectRatio = (float)previewWidth/previewHeight;
        List<Size> sizes = new ArrayList<>();
        RegulaLog.d("List of available sizes: ");
        for(Size size: choices) {
            RegulaLog.d(size.getWidth() + "*" + size.getHeight());
            float currentAspectRatio = (float)size.getWidth() / size.getHeight();
            if(stdAspectRatio == currentAspectRatio) {
                sizes.add(size);
                //Unless the maximum is requested, an exact match with the preview size wins
                if (!maximum && size.getWidth() == previewWidth && size.getHeight() == previewHeight) {
                    return size;
                }
            }
        }

        for(Size size: sizes) {
            if(chosenSize == null) { //initialize
                chosenSize = size;
                continue;
            }

            // BEST and WORST pick the largest and smallest. The FIXED_OR_FIRST types depend on list
            // order. FIXED_OR_FIRST_BEST returns the last candidate before the first one smaller
            // than the preview. FIXED_OR_FIRST_WORST returns the first later candidate that fits
            // inside the preview, or the last candidate if none fits.
            switch (previewSizeType) {
                case CameraPreviewSize.BEST:
                    // All candidates share one aspect ratio, so this keeps the largest.
                    if(size.getHeight() >= chosenSize.getHeight() && size.getWidth() >= chosenSize.getWidth()) {
                        chosenSize = size;
                    }
                    break;
                case CameraPreviewSize.WORST:
                    if(size.getHeight() <= chosenSize.getHeight() && size.getWidth() <= chosenSize.getWidth()) {
                        chosenSize = size;
                    }
                    break;
                case CameraPreviewSize.FIXED_OR_FIRST_BEST:
                    // Example: preview 1600x900 with candidates 3840x2160, 1920x1080, 1280x720
                    // returns 1920x1080.
                    if(size.getWidth() < previewWidth || size.getHeight() < previewHeight) { //check if exceeded
                        return chosenSize;
                    }
                    chosenSize = size;
                    break;
                case CameraPreviewSize.FIXED_OR_FIRST_WORST:
                    // Same candidates and preview: 1920x1080 exceeds the preview and is kept, then
                    // 1280x720 fits and is returned; the first candidate is never tested.
                    if(size.getWidth() > previewWidth || size.getHeight() > previewHeight) { //check if exceeded
                        chosenSize = size;
                        break;
                    }
                    return size;
                // An unknown type keeps the first candidate.
                default:
                    break;
            }
        }
        // With no aspect ratio match the first size offered is used, so choices must not be empty.
        if (chosenSize == null) {
            chosenSize = choices[0];
        }
        return chosenSize;
    }

    public interface PictureCallback {
        void onPictureTaken(@NonNull Bitmap bitmap);
    }

    public interface ShutterCallback {
        void onShutter();
    }

    public interface AutoFocusCallback {
        void onAutoFocus(boolean success);
    }

    public static class Area {
        public final Rect rect;
        public final int weight;

        public Area(Rect rect, int weight) {
            this.rect = rect;
            this.weight = weight;
        }
    }
}
