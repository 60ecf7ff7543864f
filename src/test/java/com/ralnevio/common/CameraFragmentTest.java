/*
 * Drives a CameraFragment inside a CameraDevices.Host activity over Robolectric's shadow camera,
 * with CameraDevices.JpegCamera installed as an extra shadow. The @Before method registers the
 * camera devices, attaches the fragment and shows its surface, so each test starts with the back
 * camera already previewing. camera() and params() then read the fragment's current camera by
 * reflection. Tests fire shadow preview and autofocus callbacks by hand and idle the main looper
 * where a result comes through it. They then check the host's recorded frames, the delivered
 * bitmaps and the camera parameters.
 */
package com.ralnevio.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.util.Size;
import android.view.SurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraDevices.JpegCamera.class)
public class CameraFragmentTest {
    private CameraDevices.Host host;
    private CameraFragment fragment;

    @Before
    public void openPreview() {
        CameraDevices.addCamera1Devices();
        // refuseFocus is static, so it is reset here; otherwise a test that sets it would make
        // focus fail in every test run after it.
        CameraDevices.JpegCamera.refuseFocus = false;
        // Reports a flash unit on the shadow package manager before the fragment is created and
        // opens its camera.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        host = Robolectric.buildActivity(CameraDevices.Host.class).setup().get();
        fragment = new CameraFragment();
        // commitNow adds the fragment synchronously, so getView() on the next line already returns
        // its inflated layout.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Hands the fragment's SurfaceView to CameraDevices.showSurface;
        // previewOpensBackCameraAndHandsOnFrames expects the preview to be running once setup
        // returns.
        CameraDevices.showSurface((SurfaceView) fragment.getView().findViewById(R.id.cameraSurfaceView));
    }

    private Camera camera() {
        // Read anew on every call because switchCamera replaces the private mCamera; a reference
        // kept from before a switch still points at the released back camera.
        return ReflectionHelpers.getField(fragment, "mCamera");
    }

    private Camera.Parameters params() {
        return camera().getParameters();
    }

    @Test
    public void previewOpensBackCameraAndHandsOnFrames() {
        // host.opened records what the host was told about opening the camera; exactly one true
        // entry is expected.
        assertEquals("[true]", host.opened.toString());
        assertEquals(0, fragment.getCamId());
        assertEquals(0, fragment.getCameraFacing());
        assertEquals(1920, fragment.getFrameWidth());
        assertEquals(1080, fragment.getFrameHeight());
        assertEquals(1920, fragment.getPictureWidth());
        ShadowCamera shadow = shadowOf(camera());
        assertTrue(shadow.isPreviewing());
        assertEquals(90, shadow.getDisplayOrientation());
        // Four callback buffers are queued with the shadow camera for preview frames.
        assertEquals(4, shadow.getAddedCallbackBuffers().size());
        // A 320x470 portrait display and a 16:9 frame: the view keeps the height and narrows.
        assertEquals(264, fragment.getPreviewWidth());
        // 470 * 1080 / 1920 = 264.375, reported as 264 both by getPreviewWidth and as the surface
        // view's layout width.
        assertEquals(470, fragment.getPreviewHeight());
        assertEquals(264, fragment.getView().findViewById(R.id.cameraSurfaceView).getLayoutParams().width);

        // 1920 * 1080 * 3 / 2 = 3110400 bytes, one YUV 4:2:0 frame at the preview size; the marker
        // byte gives the comparison with the host's copy something to match.
        byte[] frame = new byte[1920 * 1080 * 3 / 2];
        frame[0] = 42;
        shadow.invokePreviewCallback(frame);
        assertArrayEquals(frame, host.frames.get(0));
    }

    @Test
    public void stillCaptureRetriesFocusThenHandsOnDecodedPicture() {
        List<Bitmap> pictures = new ArrayList<>();
        int[] shutters = {0};
        // The shutter counter is an int array so the lambda can increment it; pictures collects
        // each Bitmap the fragment delivers.
        fragment.takePicture(() -> shutters[0]++, pictures::add);
        // A preview frame sent while the capture is pending; the check after the loop expects the
        // host not to have received it.
        shadowOf(camera()).invokePreviewCallback(new byte[1920 * 1080 * 3 / 2]);

        // Each failed focus is retried twice; the third failure shoots anyway.
        for (int attempt = 0; attempt < 3; attempt++) {
            assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
            shadowOf(camera()).invokeAutoFocusCallback(false, camera());
            // Idling the main looper lets whatever the fragment posts after each focus result run
            // before the next round is checked.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Frames are held back while the capture runs.
        assertTrue(host.frames.isEmpty());
        assertEquals(1, shutters[0]);
        // The delivered Bitmap is 1920 by 1080, matching the picture width checked in the preview
        // test.
        assertEquals(1920, pictures.get(0).getWidth());
        assertEquals(1080, pictures.get(0).getHeight());

        // A null shutter callback is accepted, and a single successful focus is enough for the
        // second picture to arrive.
        fragment.takePicture(null, pictures::add);
        shadowOf(camera()).invokeAutoFocusCallback(true, camera());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pictures.size());
    }

    @Test
    public void torchZoomFocusAndLocks() {
        fragment.flashLight(true);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, params().getFlashMode());
        assertTrue(fragment.isFlashLightOn());
        fragment.flashLight(false);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, params().getFlashMode());

        // 2.5 lands on zoom index 3, and getZoomRatio then reports 3 rather than 2.5; 12.5 stops
        // at index 4 and 0.5 at index 0, the two ends of the range.
        fragment.setZoomRation(2.5f);
        assertEquals(3, params().getZoom());
        assertEquals(3f, fragment.getZoomRatio(), 0f);
        fragment.setZoomRation(12.5f);
        assertEquals(4, params().getZoom());
        fragment.setZoomRation(0.5f);
        assertEquals(0, params().getZoom());

        List<Boolean> focus = new ArrayList<>();
        // (235, 132) is half of 470 and 264 and gives a 200-unit square at the centre of the
        // -1000..1000 focus space; (0, 0) below gives a square cut to 100 units at the corner.
        fragment.autoFocus(new Point(235, 132), focus::add);
        assertEquals(new Rect(-100, -100, 100, 100), params().getFocusAreas().get(0).rect);
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, params().getFocusMode());
        shadowOf(camera()).invokeAutoFocusCallback(true, camera());
        assertEquals("[true]", focus.toString());
        fragment.autoFocus(new Point(0, 0), null);
        assertEquals(new Rect(-1000, -1000, -900, -900), params().getFocusAreas().get(0).rect);

        // The first argument locks auto white balance and the second auto exposure.
        fragment.cameraConfigLocker(true, false);
        assertTrue(params().getAutoWhiteBalanceLock());
        assertFalse(params().getAutoExposureLock());

        // With true the fragment reports the maximum size and takes the 3840-wide picture size;
        // after the sizes are rewritten in ascending order the same 3840 is expected, so the list
        // order does not change the choice.
        fragment.updateFrameResolutionSize(true);
        assertTrue(fragment.isMaxPreviewSize());
        assertEquals(3840, params().getPictureSize().width);
        // A camera that lists its sizes smallest first.
        fragment.updateFrameResolutionSize(false);
        Camera.Parameters ascending = params();
        ascending.set("picture-size-values", "640x360,1920x1080,3840x2160");
        camera().setParameters(ascending);
        fragment.updateFrameResolutionSize(true);
        assertEquals(3840, params().getPictureSize().width);
    }

    @Test
    public void focusWithoutMeteringAreasOrFailingStillAnswersAndShoots() {
        // max-num-metering-areas set to 0 models a camera without metering areas: focus areas are
        // still set and metering areas stay null.
        Camera.Parameters noMetering = params();
        noMetering.set("max-num-metering-areas", "0");
        camera().setParameters(noMetering);
        fragment.autoFocus(new Point(235, 132), null);
        assertNotNull(params().getFocusAreas());
        assertNull(params().getMeteringAreas());

        // With refuseFocus the shadow reports every focus as failed; the callback gets false, and
        // a picture is still delivered once the looper idles.
        CameraDevices.JpegCamera.refuseFocus = true;
        List<Boolean> focus = new ArrayList<>();
        fragment.autoFocus(new Point(235, 132), focus::add);
        assertEquals("[false]", focus.toString());
        List<Bitmap> pictures = new ArrayList<>();
        fragment.takePicture(null, pictures::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pictures.size());
    }

    @Test
    public void outputSizeChoiceFollowsPreviewSizeType() {
        Size[] choices = {new Size(1920, 1080), new Size(1280, 720), new Size(800, 600), new Size(640, 360)};
        // The preview is 1280x720 (16:9). Without the flag the size equal to the preview is
        // chosen; with true the default type gives 1920x1080, type 2 gives 640x360, and types 3
        // and 4 give 1280x720, none of them the 4:3 800x600.
        fragment.setPreviewSize(1280, 720);
        assertEquals(new Size(1280, 720), fragment.chooseOutputSize(choices));
        assertEquals(new Size(1920, 1080), fragment.chooseOutputSize(choices, true));
        fragment.setPreviewSizeType(2);
        assertEquals(new Size(640, 360), fragment.chooseOutputSize(choices, true));
        fragment.setPreviewSizeType(3);
        assertEquals(new Size(1280, 720), fragment.chooseOutputSize(choices, true));
        fragment.setPreviewSizeType(4);
        assertEquals(new Size(1280, 720), fragment.chooseOutputSize(choices, true));
        // Nothing of the preview's aspect ratio: the first choice.
        assertEquals(new Size(800, 600), fragment.chooseOutputSize(new Size[]{new Size(800, 600), new Size(640, 480)}));
    }

    @Test
    public void switchCameraOpensFrontCameraWithMirroredFocus() {
        Camera back = camera();
        // switchCamera(1) leaves the back camera released and a new camera facing 1 in mCamera.
        fragment.switchCamera(1);
        assertTrue(shadowOf(back).isReleased());
        assertNotNull(camera());
        assertEquals(1, fragment.getCameraFacing());
        assertTrue(fragment.isFacingCamera());

        // On the front camera (0, 0) lands at the opposite x edge from the back camera's (-1000,
        // -1000, -900, -900): left and right are mirrored while top stays the same.
        fragment.autoFocus(new Point(0, 0), null);
        assertEquals(new Rect(900, -1000, 1000, -900), params().getFocusAreas().get(0).rect);
    }
}
