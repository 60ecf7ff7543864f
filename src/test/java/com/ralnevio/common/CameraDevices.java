/*
 * Fakes camera hardware for Robolectric tests and gives a host activity to attach the fragments
 * to. Setup methods register two Camera1 devices, one Camera2 device and a pass-through H.264
 * encoder. Shadows then answer the fragments' calls: JpegCamera for Camera1 pictures and focus,
 * Camera2Session for repeating and single requests, and FrameReader for frames. Tests build frames
 * with yuvImage, feed them with FrameReader.send and wait with await, which pumps the main looper.
 * Camera2Session.repeating, JpegCamera.refuseFocus and the FrameReader queue are static, so their
 * values carry over between tests unless a test resets them.
 */
package com.ralnevio.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.fragment.app.FragmentActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurfaceView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/** The device parts that Robolectric's camera shadows lack, and a plain host for the fragments. */
public class CameraDevices {
    /** Camera 0 looks back, camera 1 front, both mounted at 90 degrees, with torch, focus and zoom. */
    public static void addCamera1Devices() {
        // The loop index is used both as the camera id and as the facing value, so id 0 is the
        // back camera and id 1 the front camera.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(id, info);
            Camera camera = Camera.open(id);
            Camera.Parameters params = camera.getParameters();
            // Camera.Parameters keeps values as flattened strings, and the size and mode lists are
            // comma-separated.
            params.set("preview-size-values", "1920x1080,1280x720,640x360");
            params.set("picture-size-values", "3840x2160,1920x1080,640x480");
            params.set("focus-mode-values", "auto,continuous-picture");
            params.set("flash-mode-values", "off,torch");
            params.set("zoom-supported", "true");
            // max-zoom is the highest index into zoom-ratios, and the ratios are percentages, so
            // index 4 gives 400, a 4x zoom.
            params.set("max-zoom", "4");
            params.set("zoom-ratios", "100,150,200,300,400");
            params.set("zoom", "0");
            params.set("horizontal-view-angle", "60");
            params.set("vertical-view-angle", "45");
            params.set("focal-length", "4.7");
            camera.setParameters(params);
            // Releasing after setting the parameters leaves each camera closed for the fragment to
            // open.
            camera.release();
        }
    }

    /** An H.264 encoder taking NV12 (color format 21) that passes each frame through unchanged. */
    public static void addAvcEncoder() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "video/avc");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setIsEncoder(true).setColorFormats(new int[]{21}).build()).build());
        // The last argument is the codec's work: it copies the input buffer into the output
        // buffer. Both buffers are 4,000,000 bytes, more than a 640x360 NV12 frame of 345,600
        // bytes.
        ShadowMediaCodec.addEncoder("test.avc.encoder", new ShadowMediaCodec.CodecConfig(4_000_000, 4_000_000, (in, out) -> out.put(in)));
    }

    /** The display: hands the SurfaceView's callbacks a holder that has a Surface. */
    public static void showSurface(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder display = new ShadowSurfaceView.FakeSurfaceHolder() {
            // A real Surface object is created so that code reading getSurface from the holder
            // gets one.
            private final Surface surface = new Surface();

            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        // The callback list is copied first so a callback that registers or removes callbacks
        // while running cannot disturb the iteration.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(display);
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            // The surface reports the size of the system display.
            callback.surfaceChanged(display, PixelFormat.RGBA_8888, metrics.widthPixels, metrics.heightPixels);
        }
    }

    /** Camera1 whose still capture hands over a real JPEG of the picture size, as a device does, and whose autofocus can fail. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Static, so a test that sets it must clear it again for the tests after it.
         */
        public static boolean refuseFocus;
        @RealObject
        private Camera camera;

        @Implementation
        @Override
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            // Throws the way a device can throw from autoFocus, so the fragment's handling of a
            // failed focus can be tested.
            if (refuseFocus) throw new RuntimeException("autoFocus failed");
            super.autoFocus(callback);
        }

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, final Camera.PictureCallback jpeg) {
            if (shutter != null) shutter.onShutter();
            // The picture size is read at capture time, so the JPEG matches whatever size the
            // fragment set.
            final Camera.Size size = camera.getParameters().getPictureSize();
            // The JPEG callback is posted to the main looper rather than called inline, so it
            // arrives later, as on a device, and a test must idle the looper to see it.
            new Handler(Looper.getMainLooper()).post(() -> jpeg.onPictureTaken(jpeg(size.width, size.height), camera));
        }
    }

    /** Camera2 device 0: a back camera with a 4000x3000 sensor, torch, AF/AE regions and 4x zoom. */
    public static void addCamera2Device() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        // The three output sizes are the choices the fragment picks its preview and frame size
        // from.
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(640, 480)).addOutputSize(new Size(320, 180)).addOutputSize(new Size(640, 360)).build());
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-6, 6));
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 2));
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{4.7f});
        shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6.4f, 4.8f));
        // The 4000x3000 active array is the space for crop and metering rectangles, so a 4x zoom
        // crops it to 1000x750.
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadow.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        // Focus distances are in diopters: 10 is the nearest focus and 0.2 the hyperfocal
        // distance.
        shadow.set(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE, 0.2f);
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", characteristics);
    }

    /** The Camera2 session's device side: keeps the repeating request and answers single captures, locking focus on an AF start. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
    public static class Camera2Session extends ShadowCameraCaptureSessionImpl {
        /**
         * Volatile because the fragment sets it from its camera thread while the test thread reads
         * it.
         */
        public static volatile CaptureRequest repeating;
        @RealObject
        private CameraCaptureSession session;

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            // Only the latest request is kept; the callback is never called, so no repeating
            // results are delivered.
            repeating = request;
            return 1;
        }

        @Implementation
        @Override
        protected int capture(final CaptureRequest request, final CameraCaptureSession.CaptureCallback callback, Handler handler) {
            Integer trigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
            // Only an AF start trigger reports a locked focus; any other single capture reports
            // focus as inactive.
            int afState = trigger != null && trigger == CaptureRequest.CONTROL_AF_TRIGGER_START
                    ? CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED : CaptureResult.CONTROL_AF_STATE_INACTIVE;
            final TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder().set(CaptureResult.CONTROL_AF_STATE, afState).build();
            // The result is posted on the caller's handler, so it arrives on the fragment's thread
            // as a device result would.
            handler.post(() -> callback.onCaptureCompleted(session, request, result));
            return 1;
        }
    }

    /** The Camera2 sensor's side of an ImageReader: frames sent here come out of acquireNextImage. */
    @Implements(ImageReader.class)
    public static class FrameReader extends ShadowImageReader {
        /**
         * One static queue serves every reader and is polled on the reader's thread while tests
         * add to it, hence the concurrent queue.
         */
        private static final Queue<Image> frames = new ConcurrentLinkedQueue<>();

        @Implementation
        protected Image acquireNextImage() {
            // An empty queue gives null, as when no image is waiting.
            return frames.poll();
        }

        public static void send(ImageReader reader, Image image) {
            frames.add(image);
            Surface surface = reader.getSurface();
            // Posting a canvas on the reader's surface makes the shadow reader report an available
            // image; its listener then takes the queued image through acquireNextImage.
            surface.unlockCanvasAndPost(surface.lockCanvas(null));
        }
    }

    /** A YUV_420_888 image in the semi-planar layout cameras give: padded rows, U and V interleaved. */
    public static Image yuvImage(byte[] nv21, int width, int height, int rowPadding) {
        // For the 640x360 test frames with 64 bytes of padding: rowStride is 704, the Y array
        // 253,440 bytes and the VU array 126,720 bytes.
        int rowStride = width + rowPadding;
        byte[] y = new byte[rowStride * height];
        byte[] vu = new byte[rowStride * height / 2];
        for (int row = 0; row < height; row++) {
            System.arraycopy(nv21, row * width, y, row * rowStride, width);
        }
        for (int row = 0; row < height / 2; row++) {
            // Each chroma row of NV21 is width bytes of V and U pairs, copied whole into a padded
            // row.
            System.arraycopy(nv21, width * height + row * width, vu, row * rowStride, width);
        }
        // NV21 stores V before U, so the U plane starts one byte into the shared array and the V
        // plane at its start, both with pixel stride 2.
        return image(width, height, plane(y, 0, rowStride, 1), plane(vu, 1, rowStride, 2), plane(vu, 0, rowStride, 2));
    }

    public static Image image(final int width, final int height, final Image.Plane... planes) {
        return new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return planes; }
            // Closing does nothing, so one Image can be read more than once.
            @Override public void close() { }
        };
    }

    public static Image.Plane plane(byte[] data, int offset, final int rowStride, final int pixelStride) {
        // The buffer drops the last pixelStride - 1 bytes, as camera planes whose last sample has
        // no trailing partner: of the 126,720 VU bytes, the V plane spans 126,719 and the U plane,
        // starting one byte in, 126,718. slice makes index 0 the plane's first sample.
        final ByteBuffer buffer = ByteBuffer.wrap(data, offset, data.length - offset - (pixelStride - 1)).slice();
        return new Image.Plane() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return pixelStride; }
            @Override public ByteBuffer getBuffer() { return buffer; }
        };
    }

    public static byte[] jpeg(int width, int height) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The desktop JVM's ImageIO encodes a new all-black RGB image, so the bytes are a
            // valid JPEG of the requested size.
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the background threads have done what is awaited. */
    public static void await(BooleanSupplier done) {
        // Gives up after 20 seconds, measured in nanoseconds.
        long end = System.nanoTime() + 20_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("timed out");
            // Each round runs the callbacks posted to the main looper, then sleeps 10 ms so the
            // background threads can get on.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A host activity as an app writes one. */
    public static class Host extends FragmentActivity implements CameraCallbacks {
        /**
         * Frames are stored as given, with no copy, so a test compares the very arrays the
         * fragment handed over.
         */
        public final List<byte[]> frames = new ArrayList<>();
        /**
         * Records each result of onCameraOpened in order, so the tests can count opens and see
         * whether each succeeded.
         */
        public final List<Boolean> opened = new ArrayList<>();

        @Override
        public void onFrame(byte[] frame) {
            frames.add(frame);
        }

        @Override
        public void onCameraOpened(boolean isCameraOpened) {
            opened.add(isCameraOpened);
        }
    }
}
