/*
 * Drives Camera2Fragment against the fake Camera2 device of CameraDevices in a Robolectric host.
 * Each test starts from an open preview: the device is registered, the fragment is attached, its
 * TextureView gets a surface, and the test waits until the host heard the open and a repeating
 * request was set. Frames go in through the fragment's ImageReader, and the effects of controls
 * are read back from the last repeating request kept by Camera2Session.
 */
package com.ralnevio.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.ImageReader;
import android.os.Looper;
import android.view.TextureView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The two shadows replace the capture session and the ImageReader, so requests are recorded and
 * frames come from FrameReader's queue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraDevices.Camera2Session.class, CameraDevices.FrameReader.class})
public class Camera2FragmentTest {
    // 640x360 is one of the output sizes the fake device offers.
    private static final int WIDTH = 640, HEIGHT = 360;
    private CameraDevices.Host host;
    private Camera2Fragment fragment;

    @Before
    public void openPreview() {
        CameraDevices.addCamera2Device();
        // The repeating request is static and outlives a test, so it is cleared here for the wait
        // below to see only this test's session.
        CameraDevices.Camera2Session.repeating = null;
        // Without the granted permission the fragment cannot open the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        host = Robolectric.buildActivity(CameraDevices.Host.class).setup().get();
        fragment = new Camera2Fragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Runs the fragment's posted work so its view exists before the surface is handed over.
        shadowOf(Looper.getMainLooper()).idle();
        // The display makes the TextureView's surface available.
        TextureView texture = fragment.getView().findViewById(R.id.texture);
        SurfaceTexture surface = new SurfaceTexture(false);
        texture.setSurfaceTexture(surface);
        // Robolectric never makes the surface available on its own, so the listener is called
        // directly to start opening the camera.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, texture.getWidth(), texture.getHeight());
        CameraDevices.await(() -> !host.opened.isEmpty() && CameraDevices.Camera2Session.repeating != null);
    }

    @After
    public void close() {
        // Closes the camera after each test so the next test opens it afresh.
        fragment.closeCamera();
    }

    private static <T> T repeating(CaptureRequest.Key<T> key) {
        return CameraDevices.Camera2Session.repeating.get(key);
    }

    private void sendFrame(byte[] nv21) {
        ImageReader reader = ReflectionHelpers.getField(fragment, "mImageReader");
        // The frame is wrapped with 64 bytes of padding after each row, so the fragment must
        // honour row and pixel strides to rebuild NV21.
        CameraDevices.FrameReader.send(reader, CameraDevices.yuvImage(nv21, WIDTH, HEIGHT, 64));
    }

    private static byte[] frame(int y, int v, int u) {
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(nv21, 0, WIDTH * HEIGHT, (byte) y);
        for (int i = WIDTH * HEIGHT; i < nv21.length; i += 2) {
            nv21[i] = (byte) v;
            nv21[i + 1] = (byte) u;
        }
        // One bright Y sample in the first pixel makes any shift or reordering in the copied frame
        // fail the array comparison.
        nv21[0] = (byte) 200;
        return nv21;
    }

    @Test
    public void previewHandsOnNv21Frames() {
        // Exactly one open callback, and it reported success.
        assertEquals("[true]", host.opened.toString());
        assertEquals(WIDTH, fragment.getFrameWidth());
        assertEquals(HEIGHT, fragment.getFrameHeight());
        assertEquals(0, fragment.getCameraFacing());
        // The 90 comes from the fake device's sensor orientation.
        assertEquals(90, fragment.getCameraOrientation());
        assertEquals(41, fragment.getZoomRatios().size());

        byte[] nv21 = frame(16, 90, 240);
        sendFrame(nv21);
        CameraDevices.await(() -> !host.frames.isEmpty());
        // The frame handed to the host must equal the NV21 that went in, so the padded semi-planar
        // image is turned back into NV21 byte for byte.
        assertArrayEquals(nv21, host.frames.get(0));
    }

    @Test
    public void maximumResolutionChangesFrameSize() {
        // A smaller preview size only takes effect on reopening, which switchCamera(0) does; the
        // second entry in opened marks the new open.
        fragment.setPreviewSize(320, 180);
        fragment.switchCamera(0);
        CameraDevices.await(() -> host.opened.size() == 2);
        assertEquals(320, fragment.getFrameWidth());

        // The device offers 640x480, 320x180 and 640x360, and the asserted result is 640x360.
        fragment.updateFrameResolutionSize(true);
        assertEquals(640, fragment.getFrameWidth());
        assertEquals(360, fragment.getFrameHeight());
    }

    @Test
    public void stillCaptureFocusesThenHandsOnBitmapOfFrame() {
        List<Bitmap> pictures = new ArrayList<>();
        fragment.takePicture(null, pictures::add);
        // Waits for the fragment's private state to reach the asserted value before a frame is
        // sent for the picture.
        CameraDevices.await(() -> ReflectionHelpers.<Integer>getField(fragment, "mCurrentState") == 3);

        // Pure red in BT.601 video range.
        sendFrame(frame(81, 240, 90));
        CameraDevices.await(() -> !pictures.isEmpty());
        Bitmap picture = pictures.get(0);
        assertEquals(WIDTH, picture.getWidth());
        assertEquals(HEIGHT, picture.getHeight());
        // Pixel (5, 5) avoids the bright marker sample at the first pixel.
        int red = picture.getPixel(5, 5);
        assertTrue(Color.red(red) > 240 && Color.green(red) < 15 && Color.blue(red) < 15);
        // The frame used for the still picture must not also be passed to onFrame.
        assertTrue(host.frames.isEmpty());
    }

    @Test
    public void controlsLeaveTheirValuesInRepeatingRequest() {
        fragment.flashLight(true);
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) repeating(CaptureRequest.FLASH_MODE));
        fragment.flashLight(false);
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) repeating(CaptureRequest.FLASH_MODE));

        fragment.setZoom(fragment.getMaxZoom());
        // At the maximum 4x zoom the crop is a quarter of the 4000x3000 sensor in each direction,
        // 1000x750, centred on (2000, 1500).
        assertEquals(new Rect(1500, 1125, 2500, 1875), repeating(CaptureRequest.SCALER_CROP_REGION));

        List<Boolean> focus = new ArrayList<>();
        // A tap at the preview's centre must become a region inside the zoomed crop that covers
        // the sensor centre, used for both focus and exposure.
        fragment.autoFocus(new Point(fragment.getPreviewHeight() / 2, fragment.getPreviewWidth() / 2), focus::add);
        MeteringRectangle region = repeating(CaptureRequest.CONTROL_AF_REGIONS)[0];
        assertTrue(new Rect(1500, 1125, 2500, 1875).contains(region.getRect()));
        assertTrue(region.getRect().contains(2000, 1500));
        assertEquals(region, repeating(CaptureRequest.CONTROL_AE_REGIONS)[0]);
        CameraDevices.await(() -> !focus.isEmpty());
        // Focus reports success because Camera2Session answers an AF start trigger with
        // FOCUSED_LOCKED.
        assertEquals("[true]", focus.toString());

        fragment.setExposureCompensation(10);
        // Out-of-range compensation is clamped to the device range of -6 to 6.
        assertEquals(6, (int) repeating(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        fragment.setExposureCompensation(-10);
        assertEquals(-6, fragment.getCurrentExposure());
        fragment.setIso(400);
        assertEquals(400, (int) repeating(CaptureRequest.SENSOR_SENSITIVITY));
        // Setting ISO switches auto exposure off so the manual sensitivity is used.
        assertEquals(CaptureRequest.CONTROL_AE_MODE_OFF, (int) repeating(CaptureRequest.CONTROL_AE_MODE));
        fragment.setExposureTime(10_000_000L);
        assertEquals(10_000_000L, (long) repeating(CaptureRequest.SENSOR_EXPOSURE_TIME));
        // 5.1 is halfway between the hyperfocal distance 0.2 and the minimum focus distance 10,
        // for the value 50.
        assertEquals(5.1f, fragment.changeFocus(50), 1e-4f);
        assertEquals(5.1f, repeating(CaptureRequest.LENS_FOCUS_DISTANCE), 1e-4f);
        assertEquals(CaptureRequest.CONTROL_AF_MODE_OFF, (int) repeating(CaptureRequest.CONTROL_AF_MODE));
        // The first argument locks white balance and the second leaves exposure unlocked.
        fragment.cameraConfigLocker(true, false);
        assertTrue(repeating(CaptureRequest.CONTROL_AWB_LOCK));
        assertEquals(false, repeating(CaptureRequest.CONTROL_AE_LOCK));
    }
}
